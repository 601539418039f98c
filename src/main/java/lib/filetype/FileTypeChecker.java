package lib.filetype;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Tells the kinds of project files of the desktop tool apart.
 */
public class FileTypeChecker {

	private FileTypeChecker() {
	}

	/**
	 * Whether the file is a project archive: a ZIP archive holding a project element as
	 * project/.project. Other project files are single model files (core.model.ModelFile).
	 */
	public static boolean isProjectArchive(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		try {
			ZipFile zip = new ZipFile(file);
			try {
				return zip.getEntry("project/.project") != null;
			} finally {
				zip.close();
			}
		} catch (ZipException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
}
