package common.text;

/**
 * Escapes text for HTML, in element content and in quoted attribute values.
 */
public class HtmlEscaper {

	private HtmlEscaper() {
	}

	/**
	 * Replaces &amp;, &lt;, &gt;, " and ' by their character references. With escapeLineBreaks a
	 * line feed becomes "&amp;#10;" and a carriage return "&amp;#13;", so callers can turn line
	 * breaks into tags after escaping.
	 * 
	 * @return the escaped text; "" for null
	 */
	public static String escape(String text, boolean escapeLineBreaks) {
		if (text == null) {
			return "";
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
				case '\n':
					sb.append(escapeLineBreaks ? "&#10;" : "\n");
					break;
				case '\r':
					sb.append(escapeLineBreaks ? "&#13;" : "\r");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
