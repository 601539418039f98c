package app.project;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * File and folder operations on whole trees.
 */
public class FileOps {

	private FileOps() {
	}

	/**
	 * Deletes the folder with everything in it. A folder that doesn't exist is left alone.
	 * 
	 * @throws UncheckedIOException if something in it can't be deleted
	 */
	public static void deleteDirectory(File folder) {
		try {
			FileUtils.deleteDirectory(folder);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies the folder's content into target, creating target as needed and keeping file dates.
	 * Files already in target with the same names are overwritten.
	 * 
	 * @throws UncheckedIOException if something can't be copied
	 */
	public static void copyDirectory(File source, File target) {
		try {
			FileUtils.copyDirectory(source, target);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Moves a file, replacing a file of the target name. Across file systems the file is copied
	 * and then deleted.
	 */
	public static void moveFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The size in bytes of a file, or of all files under a folder.
	 */
	public static long sizeOf(File file) {
		return FileUtils.sizeOf(file);
	}

	/** Whether the text is null, empty or only white space. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
