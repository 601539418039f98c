package common.codec;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public class Base64Codec
{
	/** Encodes the bytes as one line of Base64 text. */
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text. Line breaks and other white space are skipped. Returns null for null
	 * or for text that isn't valid Base64, so callers can tell encoded values from plain ones.
	 */
	public static byte[] decode(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder clean = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isWhitespace(c))
			{
				clean.append(c);
			}
		}
		try
		{
			return Base64.getDecoder().decode(clean.toString());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
