package core.files;

/**
 * Names of the entries of a project archive that the file history listing
 * (project/.fileHistories) leaves out.
 */
public class FileNames {

	/** The entry holding the listing itself. */
	private static final String FILE_HISTORIES = "project/.fileHistories";

	/**
	 * @return whether the entry of that name gets no line in the listing: the listing itself
	 *         (whose hash would change with every listing) and folders
	 */
	public static boolean isIgnored(String name) {
		return name == null || name.equals(FILE_HISTORIES) || name.endsWith("/");
	}
}
