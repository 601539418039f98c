package core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters. The static methods hash text (passwords, tokens),
 * byte arrays, streams and files; an instance collects several parts (see Signatures) and gives
 * their digest with getHash. Text is always taken as UTF-8, so hash(s) equals hashBytes of the
 * UTF-8 bytes of s, and hashFile(f) equals hashBytes of the file's content.
 */
public class FileHasher
{
	private final MessageDigest digest;

	/**
	 * Creates an empty hasher; feed it with update and read the digest with getHash.
	 */
	public FileHasher()
	{
		digest = newDigest();
	}

	/** Adds the UTF-8 bytes of the text. */
	public void update(String text)
	{
		digest.update(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds the bytes. */
	public void update(byte[] data)
	{
		digest.update(data);
	}

	/**
	 * Returns the hex digest of everything added so far and starts over empty.
	 */
	public String getHash()
	{
		return toHex(digest.digest());
	}

	/**
	 * Hex digest of the UTF-8 bytes of the text. This is the form in which user passwords are
	 * stored and compared.
	 */
	public static String hash(String text)
	{
		return hashBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Hex digest of the bytes. */
	public static String hashBytes(byte[] data)
	{
		return toHex(newDigest().digest(data));
	}

	/**
	 * Hex digest of the rest of the stream, read to its end. The stream is left open.
	 */
	public static String hash(InputStream in) throws IOException
	{
		MessageDigest md = newDigest();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			md.update(buf, 0, n);
		}
		return toHex(md.digest());
	}

	/** Hex digest of the file's content. */
	public static String hashFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return hash(in);
		}
		finally
		{
			in.close();
		}
	}

	private static MessageDigest newDigest()
	{
		try
		{
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java platform is required to have MD5
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		char[] digits = "0123456789abcdef".toCharArray();
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			out[i * 2] = digits[(bytes[i] >> 4) & 0xf];
			out[i * 2 + 1] = digits[bytes[i] & 0xf];
		}
		return new String(out);
	}
}
