package common.util;

/**
 * Orders strings the way people read them, which also orders version strings: runs of digits
 * compare by their numeric value and other text compares without regard to case, so "2" sorts
 * before "10" and "17.0" before "17.0.1" and "17.1". Text sorts after numbers, so a version such
 * as "LATEST" is newer than every numbered one.
 */
public class Collator {

	private Collator() {
	}

	/**
	 * @return a negative number, zero or a positive number as s1 sorts before, together with or
	 *         after s2. null sorts before every string.
	 */
	public static int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		int i = 0, j = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i < n1 && j < n2) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			boolean d1 = Character.isDigit(c1), d2 = Character.isDigit(c2);
			if (d1 && d2) {
				int end1 = digitRunEnd(s1, i), end2 = digitRunEnd(s2, j);
				int cmp = compareNumbers(s1, i, end1, s2, j, end2);
				if (cmp != 0) {
					return cmp;
				}
				i = end1;
				j = end2;
			} else if (d1 != d2) {
				return d1 ? -1 : 1;
			} else {
				int cmp = compareChars(c1, c2);
				if (cmp != 0) {
					return cmp;
				}
				i++;
				j++;
			}
		}
		if (i < n1 || j < n2) {
			return i < n1 ? 1 : -1;
		}
		// Equal apart from case or leading zeros: fall back to the plain order so that the result
		// stays consistent with equals.
		return Integer.signum(s1.compareTo(s2));
	}

	private static int digitRunEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	// compares two runs of digits by value, whatever their length
	private static int compareNumbers(String s1, int from1, int to1, String s2, int from2, int to2) {
		while (from1 < to1 - 1 && Character.digit(s1.charAt(from1), 10) == 0) {
			from1++;
		}
		while (from2 < to2 - 1 && Character.digit(s2.charAt(from2), 10) == 0) {
			from2++;
		}
		int len1 = to1 - from1, len2 = to2 - from2;
		if (len1 != len2) {
			return len1 < len2 ? -1 : 1;
		}
		for (int k = 0; k < len1; k++) {
			int cmp = Character.digit(s1.charAt(from1 + k), 10) - Character.digit(s2.charAt(from2 + k), 10);
			if (cmp != 0) {
				return cmp < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int compareChars(char c1, char c2) {
		if (c1 == c2) {
			return 0;
		}
		char u1 = Character.toLowerCase(Character.toUpperCase(c1));
		char u2 = Character.toLowerCase(Character.toUpperCase(c2));
		return u1 == u2 ? 0 : (u1 < u2 ? -1 : 1);
	}
}
