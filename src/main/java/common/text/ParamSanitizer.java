package common.text;

/**
 * Cleans a decoded request parameter: control characters (NUL padding and line breaks left by
 * decoding among them) are removed; everything else, spaces included, is kept.
 */
public class ParamSanitizer {

	private ParamSanitizer() {
	}

	/** @return the value without control characters; null for null */
	public static String sanitize(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
