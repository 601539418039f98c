package app.project;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.codec.Base64Codec;

/**
 * Encryption of stored passwords (the database password in vpserver.properties, see
 * DbSettingsStore) and of passwords sent by the desktop client.
 * <p>
 * Passwords are encrypted with AES under a 16-byte key, in CBC mode with PKCS#5 padding and a
 * fresh random IV that is put in front of the cipher text; encode and decode turn the bytes into
 * Base64 text and back.
 */
public class PasswordDecryptor {

	/**
	 * The key the desktop client encrypts passwords with before sending them. Like the key in
	 * DbSettingsStore, its value is not part of this source.
	 */
	private static final byte[] CLIENT_KEY = new byte[16];

	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordDecryptor() {
	}

	/**
	 * @param key a 16-byte key
	 * @return the IV followed by the cipher text, or null when the text can't be encrypted
	 */
	public static byte[] encrypt(byte[] key, String text) {
		if (key == null || text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Reverses encrypt under the same key.
	 * 
	 * @return the text, or null when the data is null or doesn't decrypt under the key
	 */
	public static String decrypt(byte[] key, byte[] data) {
		if (key == null || data == null || data.length <= IV_LENGTH) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Decrypts a password the desktop client sent: Base64 text of what encrypt makes under the
	 * client key.
	 * 
	 * @return the password, or null when the text doesn't decrypt
	 */
	public static String decrypt(String encrypted) {
		return decrypt(CLIENT_KEY, decode(encrypted));
	}

	/** The bytes as Base64 text. */
	public static String encode(byte[] data) {
		return Base64Codec.encode(data);
	}

	/** The bytes of Base64 text, or null for null or text that isn't Base64. */
	public static byte[] decode(String text) {
		return Base64Codec.decode(text);
	}

	/**
	 * The time zone a mobile client reports: its zone id when this JVM knows it, otherwise a
	 * fixed zone at the given offset from UTC.
	 * 
	 * @param timeZoneId the zone id, such as "Europe/Paris", or null
	 * @param offsetMillis the client's offset from UTC in milliseconds
	 */
	public static TimeZone getTimeZone(String timeZoneId, int offsetMillis) {
		if (timeZoneId != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
			return TimeZone.getTimeZone(timeZoneId);
		}
		int minutes = Math.abs(offsetMillis) / 60000;
		String id = String.format("GMT%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
		return new SimpleTimeZone(offsetMillis, id);
	}
}
