package common.convert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import core.log.Log2;

/**
 * Makes the copy of a project file that a project is opened from, so that opening it (which may
 * write to the file, e.g. to upgrade it to the current format) never touches the stored revision.
 * The copy is a temporary file; its owner deletes it.
 */
public class ProjectFileConverter {

	private ProjectFileConverter() {
	}

	/**
	 * @return the copy, with the file's extension; null when it can't be made (the cause is
	 *         logged), in which case the file is to be opened as it is
	 */
	public static File convert(File projectFile) {
		String name = projectFile.getName();
		int dot = name.lastIndexOf('.');
		String extension = dot > 0 ? name.substring(dot) : ".vpp";
		File copy = null;
		try {
			copy = File.createTempFile("project", extension);
			Files.copy(projectFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy;
		} catch (IOException | SecurityException e) {
			Log2.error(e);
			if (copy != null) {
				copy.delete();
			}
			return null;
		}
	}
}
