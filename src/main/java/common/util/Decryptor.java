package common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import common.codec.Base64Codec;

/**
 * Encrypts and decrypts text with a given key; the cipher text travels as Base64.
 * <p>
 * With a secret key (AES, DESede, ...) the key's algorithm is used in CBC mode with PKCS#5
 * padding and a fresh random IV, which is put in front of the cipher text; decrypt with the same
 * key reverses encrypt. With an RSA key the text is cut into blocks that fit one RSA/PKCS#1
 * operation each, so text of any length can be sent: what the public key encrypts only the
 * private key decrypts, and what the private key encrypts the public key decrypts (a token
 * proving it came from the private key's owner).
 */
public class Decryptor
{
	private static final String PUBLIC_PREFIX = "PUB";
	private static final String PRIVATE_PREFIX = "PRI";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encrypts the UTF-8 bytes of the text with the key and returns the Base64 cipher text.
	 *
	 * @throws IllegalStateException if the key can't be used for encryption
	 */
	public String encrypt(String text, Key key)
	{
		try
		{
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			byte[] result = isRsa(key) ? rsa(Cipher.ENCRYPT_MODE, data, key) : encryptSecret(data, key);
			return Base64Codec.encode(result);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot encrypt with " + describe(key), e);
		}
	}

	/**
	 * Decrypts Base64 cipher text made by encrypt with the matching key.
	 *
	 * @return the text, or null when the data is null, not Base64, or doesn't decrypt with the
	 *         key
	 */
	public String decrypt(String encrypted, Key key)
	{
		if (encrypted == null || key == null)
		{
			return null;
		}
		byte[] data = Base64Codec.decode(encrypted);
		if (data == null)
		{
			return null;
		}
		try
		{
			byte[] result = isRsa(key) ? rsa(Cipher.DECRYPT_MODE, data, key) : decryptSecret(data, key);
			return new String(result, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Reads an RSA key from text: "PUB" followed by the Base64 X.509 (SubjectPublicKeyInfo) form
	 * of a public key, or "PRI" followed by the Base64 PKCS#8 form of a private key.
	 *
	 * @return the key, or null when the text isn't such a key
	 */
	public static Key loadKey(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (text.startsWith(PUBLIC_PREFIX))
			{
				byte[] der = Base64Codec.decode(text.substring(PUBLIC_PREFIX.length()));
				return der == null ? null : factory.generatePublic(new X509EncodedKeySpec(der));
			}
			if (text.startsWith(PRIVATE_PREFIX))
			{
				byte[] der = Base64Codec.decode(text.substring(PRIVATE_PREFIX.length()));
				return der == null ? null : factory.generatePrivate(new PKCS8EncodedKeySpec(der));
			}
		}
		catch (GeneralSecurityException e)
		{
		}
		return null;
	}

	private static boolean isRsa(Key key)
	{
		return key instanceof RSAKey || "RSA".equalsIgnoreCase(key.getAlgorithm());
	}

	private static byte[] encryptSecret(byte[] data, Key key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
		byte[] iv = new byte[cipher.getBlockSize()];
		RANDOM.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		byte[] result = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(body, 0, result, iv.length, body.length);
		return result;
	}

	private static byte[] decryptSecret(byte[] data, Key key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
		int ivLength = cipher.getBlockSize();
		if (data.length < ivLength)
		{
			throw new GeneralSecurityException("Cipher text too short");
		}
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, ivLength));
		return cipher.doFinal(data, ivLength, data.length - ivLength);
	}

	/**
	 * Runs RSA/PKCS#1 over the data block by block: plain blocks hold at most the modulus length
	 * less 11 bytes of padding, cipher blocks are exactly the modulus length.
	 */
	private static byte[] rsa(int mode, byte[] data, Key key) throws GeneralSecurityException
	{
		if (!(key instanceof RSAKey))
		{
			throw new GeneralSecurityException("Not an RSA key: " + describe(key));
		}
		int modulusBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		int blockSize = mode == Cipher.ENCRYPT_MODE ? modulusBytes - 11 : modulusBytes;
		if (mode == Cipher.DECRYPT_MODE && data.length % blockSize != 0)
		{
			throw new GeneralSecurityException("Cipher text is not a whole number of blocks");
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		do
		{
			int length = Math.min(blockSize, data.length - offset);
			out.writeBytes(cipher.doFinal(data, offset, length));
			offset += length;
		}
		while (offset < data.length);
		return out.toByteArray();
	}

	private static String describe(Key key)
	{
		return key == null ? "no key" : key.getAlgorithm() + " key";
	}
}
