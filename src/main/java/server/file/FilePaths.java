package server.file;

import java.io.File;

/**
 * Where the files kept in a project's repository are stored: each revision of a file is the file
 * files/&lt;stored name&gt;/&lt;revision&gt; under the folder of the project trunk or branch. The
 * stored name is the file record's PathInServer (its database id when it was made).
 */
public class FilePaths {

	private FilePaths() {
	}

	/**
	 * @param projectPath the folder of the trunk or branch
	 * @param storedName  the file's stored name
	 * @param revision    the file's revision
	 */
	public static String getRevisionFilePath(String projectPath, String storedName, int revision) {
		return new File(new File(new File(projectPath, "files"), storedName), String.valueOf(revision)).getPath();
	}
}
