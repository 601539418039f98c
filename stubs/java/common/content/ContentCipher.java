/*
 * Stand-in for the cipher of the vendor's diagram content format, in which the gallery server
 * expects the encrypted copy of a published diagram. The format and its key are outside code
 * that can't be had here: this stand-in reads every text as an unwrapped body, counts markup and
 * JSON as plain, and encrypts nothing (encrypt fails, so the publisher sends no encrypted copy).
 */
package common.content;

public class ContentCipher {

	/** A content text split into its parts; only the body is known here. */
	public static class Parsed {

		public final String body;

		Parsed(String body) {
			this.body = body;
		}
	}

	private ContentCipher() {
	}

	/** The whole text is the body: no wrapper of the vendor's format is known. */
	public static Parsed parse(String raw) {
		return new Parsed(raw);
	}

	/**
	 * Whether the body is plain diagram content: XML markup or JSON (or nothing at all) rather than
	 * an encrypted body.
	 */
	public static boolean isPlain(String body) {
		if (body == null) {
			return true;
		}
		String text = body.trim();
		return text.isEmpty() || text.startsWith("<") || text.startsWith("{") || text.startsWith("[");
	}

	/** Always fails: the vendor's content cipher is not available on this server. */
	public static String encrypt(String content) throws Exception {
		throw new UnsupportedOperationException("The diagram content cipher is not available on this server");
	}
}
