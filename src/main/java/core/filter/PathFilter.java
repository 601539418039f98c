package core.filter;

/**
 * Decides which file entries of a change set are left out of a project log: the project's own
 * bookkeeping files (those whose name starts with a dot, such as project/.project and
 * project/.fileHistories), which are rewritten on every commit and are no user's change.
 */
public class PathFilter {

	/** @return whether the entry of that path is left out; true for a null or empty path */
	public static boolean isExcluded(String path) {
		if (path == null || path.isEmpty())
			return true;
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		return name.startsWith(".");
	}
}
