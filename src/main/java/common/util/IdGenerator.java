package common.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Random ids and passwords. Ids come from random (version 4) UUIDs, so they are unique without
 * any shared state and can't be guessed, which matters for session ids and confirmation tokens.
 * They use only lower-case hex digits and the separator, so they are safe in URLs, cookies, file
 * names and XML ids.
 */
public class IdGenerator
{
	private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int PASSWORD_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Returns a new id of 32 lower-case hex digits. */
	public static String generate()
	{
		return generate("");
	}

	/**
	 * Returns a new id of 32 lower-case hex digits in the UUID grouping 8-4-4-4-12, the groups
	 * joined by the separator; "_" gives for example "3f2a9c1e_07b4_4d2e_9a51_c0ffee123456".
	 */
	public static String generate(String separator)
	{
		return UUID.randomUUID().toString().replace("-", separator);
	}

	/** Returns a new random password of 16 letters and digits. */
	public static String generatePassword()
	{
		char[] password = new char[PASSWORD_LENGTH];
		for (int i = 0; i < password.length; i++)
		{
			password[i] = PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length()));
		}
		return new String(password);
	}
}
