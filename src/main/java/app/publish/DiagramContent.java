/*
 * Holds a diagram's content in both plain and encrypted form, deriving whichever one the raw input
 * lacks through ContentCipher and ContentWrapper.
 */
package app.publish;

import common.content.ContentCipher;
import common.content.ContentWrapper;
import core.log.Log2;

class DiagramContent {
	private String encryptedContent;
	private String content;
	public DiagramContent(String raw) {
		String body = ContentCipher.parse(raw).body;
		// A plain body keeps raw as content and makes an encrypted copy; if that fails,
		// encryptedContent stays null. Otherwise raw is the encrypted form, and the decoded body
		// is wrapped in the root tag.
		if (ContentCipher.isPlain(body)) {
			this.content = raw;
			try {
				encryptedContent = ContentCipher.encrypt(raw);
			} catch (Exception e) {
				Log2.error(e);
			}
		} else {
			this.encryptedContent = raw;
			this.content = "<vpwebdiagram>" + ContentWrapper.decode(body) + "</vpwebdiagram>";
		}
	}
	public String getEncryptedContent() {
		return encryptedContent;
	}
	public String getContent() {
		return content;
	}
}
