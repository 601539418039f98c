package lib.naming;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Checks names that become folder names in the repository (projects, branches and tags), and turns
 * the project folders stored in the database, which are relative to the organization's repository
 * folder, into real paths and back.
 */
public class NameValidator {

	/** Characters that Windows, macOS or Linux don't allow in a file name. */
	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	/** Device names that Windows reserves, with or without an extension. */
	private static final String[] RESERVED_NAMES = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3",
			"COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6",
			"LPT7", "LPT8", "LPT9" };

	private NameValidator() {
	}

	/**
	 * A name is valid when it is not blank, holds none of \ / : * ? " < > | nor a control
	 * character, and is neither "." nor "..". A strict check also refuses names that not every
	 * file system can hold as a folder: leading or trailing spaces, a trailing dot and the
	 * device names of Windows (CON, NUL, COM1 ... also as "con.txt").
	 */
	public static boolean isValidName(String name, boolean strict) {
		if (name == null || name.trim().isEmpty()) {
			return false;
		}
		if (getInvalidChars(name, strict) != null) {
			return false;
		}
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		if (strict) {
			if (name.charAt(0) == ' ' || name.endsWith(" ") || name.endsWith(".")) {
				return false;
			}
			int dot = name.indexOf('.');
			String base = (dot < 0 ? name : name.substring(0, dot)).trim().toUpperCase(Locale.ROOT);
			for (String reserved : RESERVED_NAMES) {
				if (reserved.equals(base)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The characters that make the name invalid, each once, in the order they first appear.
	 *
	 * @return null when the name holds no invalid character; it can still be invalid for another
	 *         reason, see {@link #isValidName(String, boolean)}
	 */
	public static char[] getInvalidChars(String name, boolean strict) {
		if (name == null) {
			return null;
		}
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((c < 0x20 || c == 0x7f || INVALID_CHARS.indexOf(c) >= 0) && found.indexOf(String.valueOf(c)) < 0) {
				found.append(c);
			}
		}
		return found.length() == 0 ? null : found.toString().toCharArray();
	}

	/**
	 * Resolves a stored project folder against the repository folder. An absolute path is kept as
	 * it is; a relative one is taken below baseFolder. Both / and \ are read as separators.
	 *
	 * @param forwardSlashes true for a result with / separators, false for the platform's own
	 * @return the absolute, normalized path; baseFolder itself for a null or empty path
	 */
	public static String resolvePath(String path, String baseFolder, boolean forwardSlashes) {
		File file;
		if (path == null || path.isEmpty()) {
			file = new File(toPlatform(baseFolder));
		} else {
			file = new File(toPlatform(path));
			if (!file.isAbsolute() && baseFolder != null) {
				file = new File(toPlatform(baseFolder), toPlatform(path));
			}
		}
		String resolved = file.toPath().toAbsolutePath().normalize().toString();
		return forwardSlashes ? resolved.replace(File.separatorChar, '/') : resolved;
	}

	/**
	 * The path below baseFolder, as it is stored for a project folder. A path outside baseFolder
	 * is returned whole, normalized, as it can't be made relative.
	 *
	 * @param forwardSlashes true for a result with / separators, false for the platform's own
	 */
	public static String toRelativePath(String path, String baseFolder, boolean forwardSlashes) {
		Path target = new File(toPlatform(path)).toPath().toAbsolutePath().normalize();
		String result = target.toString();
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Path base = new File(toPlatform(baseFolder)).toPath().toAbsolutePath().normalize();
			if (target.startsWith(base)) {
				result = base.relativize(target).toString();
			}
		}
		return forwardSlashes ? result.replace(File.separatorChar, '/') : result;
	}

	private static String toPlatform(String path) {
		return path == null ? "" : path.replace('\\', '/').replace('/', File.separatorChar);
	}
}
