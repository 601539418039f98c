/*
 * Stand-in for the decoder of encrypted bodies of the vendor's diagram content format. The format
 * and its key are outside code that can't be had here, so no body can be decoded: decode fails.
 */
package common.content;

public class ContentWrapper {

	private ContentWrapper() {
	}

	/** Always fails: encrypted diagram content can't be decoded on this server. */
	public static String decode(String body) {
		throw new UnsupportedOperationException("Encrypted diagram content can't be decoded on this server");
	}
}
