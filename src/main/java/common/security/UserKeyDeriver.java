package common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a user's key from a password, salted with the user name, by PBKDF2 with HMAC-SHA256.
 * The same password and user name always give the same key.
 */
public class UserKeyDeriver
{
	private static final int ITERATIONS = 10000;
	private static final int KEY_BITS = 256;

	/**
	 * Returns the derived key as 64 lower-case hex characters. A null password or user name is
	 * taken as empty.
	 */
	public static String deriveKey(String password, String username)
	{
		char[] secret = (password == null ? "" : password).toCharArray();
		// the fixed prefix keeps the salt non-empty, as PBKDF2 requires
		byte[] salt = ("user:" + (username == null ? "" : username)).getBytes(StandardCharsets.UTF_8);
		try
		{
			KeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, KEY_BITS);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			StringBuilder hex = new StringBuilder(key.length * 2);
			for (byte b : key)
			{
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		}
		catch (GeneralSecurityException e)
		{
			// PBKDF2WithHmacSHA256 is part of every Java 8+ platform
			throw new IllegalStateException(e);
		}
	}
}
