package lib.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File and folder operations of the project importer, the project log and the branch manager.
 * The copying itself is {@link FileCopier}'s; streams handed in are never closed here.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a file, or a folder with everything below it. A missing path is left as it is.
	 *
	 * @return true when nothing is left at that path
	 */
	public static boolean deleteTree(File file) {
		return FileCopier.delete(file);
	}

	/**
	 * Writes everything left in the input to the file, replacing what it held. Missing parent
	 * folders are created. The input is not closed.
	 */
	public static void copyToFile(InputStream in, File file) throws IOException {
		FileCopier.copyToFile(in, file);
	}

	/**
	 * Writes the whole file to the output, which stays open.
	 */
	public static void copyToStream(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
		out.flush();
	}

	/**
	 * Copies everything left in the input to the output; neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		FileCopier.copy(in, out);
	}

	/**
	 * Copies one file to dest, replacing dest when it exists.
	 *
	 * @throws IOException when source is not a readable file or dest cannot be written
	 */
	public static void copyFile(File source, File dest) throws IOException {
		if (!source.isFile()) {
			throw new IOException("Not a file: " + source.getAbsolutePath());
		}
		if (!FileCopier.copyFile(source, dest)) {
			throw new IOException("Cannot copy " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
		}
	}

	/**
	 * Copies a folder with everything below it to dest, which is created when missing.
	 *
	 * @return true when the whole folder was copied
	 */
	public static boolean copyDirectory(File source, File dest) {
		return source.isDirectory() && FileCopier.copyFile(source, dest);
	}
}
