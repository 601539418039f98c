package core.diff;

import core.record.DiffEntry;

/**
 * Names of the file entries of a change set.
 */
public class EntryNames {

	/**
	 * @return the file name of the entry: the last segment of its path ("a/b/c.txt" gives
	 *         "c.txt"); its id when it has no path
	 */
	public static String getName(DiffEntry entry) {
		String path = entry.getPath();
		if (path == null || path.isEmpty())
			return entry.getId();
		int end = path.length();
		while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\'))
			end--;
		int start = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1)) + 1;
		return path.substring(start, end);
	}
}
