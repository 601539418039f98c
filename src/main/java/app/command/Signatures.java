/*
 * Produces and checks keyed signatures: a hash over a key plus a payload, followed by the payload
 * in Base64. The payload travels readable, and the verifier recomputes the hash before accepting
 * it. Timestamps are encoded as 8 big-endian bytes through writeLong and readLong, and text as
 * UTF-8. Verifiers expect the hash to fill the first 32 characters and return null on any mismatch
 * or malformed input.
 */
package app.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import common.codec.Base64Codec;
import core.util.FileHasher;
import core.log.Log2;

public class Signatures
{
	public static final long EXPIRY_TIME = 17164671205000L;
	/**
	 * Returns null for a null key or an I/O failure.
	 */
	public static String sign(String key, long time)
	{
		if (key == null)
		{
			return null;
		}
		try
		{
			FileHasher hasher = new FileHasher();
			hasher.update(key);
			byte[] timeData = writeLong(time);
			hasher.update(timeData);
			return hasher.getHash() + Base64Codec.encode(timeData);
		}
		catch (IOException e)
		{
			Log2.logException(e);
			return null;
		}
	}
	public static Long verifyTimestamp(String key, String sign)
	{
		if (key == null)
		{
			return null;
		}
		try
		{
			// A null signature or one shorter than 32 characters throws, which is caught below and
			// gives null; a payload under 8 bytes fails in readLong.
			String hash = sign.substring(0, 32);
			byte[] timeData = Base64Codec.decode(sign.substring(32));
			try
			{
				long time = readLong(timeData);
				FileHasher hasher = new FileHasher();
				hasher.update(key);
				hasher.update(writeLong(time));
				if (!hasher.getHash().equals(hash))
				{
					return null;
				}
				return Long.valueOf(time);
			}
			catch (IOException e)
			{
				Log2.logException(e);
				return null;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	public static String signText(String key, String text)
	{
		try
		{
			FileHasher hasher = new FileHasher();
			hasher.update(key);
			// The text itself is carried, not only its hash, so verifyText can return the original
			// string.
			byte[] textData = text.getBytes("UTF-8");
			hasher.update(textData);
			return hasher.getHash() + Base64Codec.encode(textData);
		}
		catch (IOException e)
		{
			Log2.logException(e);
			return null;
		}
	}
	public static String verifyText(String key, String sign)
	{
		try
		{
			String hash = sign.substring(0, 32);
			byte[] textData = Base64Codec.decode(sign.substring(32));
			try
			{
				String text = new String(textData, "UTF-8");
				FileHasher hasher = new FileHasher();
				hasher.update(key);
				hasher.update(text.getBytes("UTF-8"));
				if (!hasher.getHash().equals(hash))
				{
					return null;
				}
				return text;
			}
			catch (IOException e)
			{
				Log2.logException(e);
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Reads the first 8 bytes as a big-endian long; shorter data makes DataInputStream throw
	 * EOFException.
	 */
	private static long readLong(byte[] data) throws IOException
	{
		DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
		long time = dataInput.readLong();
		dataInput.close();
		return time;
	}
	private static byte[] writeLong(long time) throws IOException
	{
		ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput2 = new DataOutputStream(dataOutput);
		dataOutput2.writeLong(time);
		dataOutput2.close();
		return dataOutput.toByteArray();
	}
}
