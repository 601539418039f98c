package app.project;

/**
 * Escapes user text (topic titles, post contents) for HTML pages and mails.
 */
public class TextEscaper {

	private TextEscaper() {
	}

	/**
	 * Replaces &amp;, &lt;, &gt;, " and ' by their entities, e.g. "a<b" gives "a&amp;lt;b".
	 * 
	 * @return the escaped text; null for null
	 */
	public static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
