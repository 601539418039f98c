package app.project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import core.log.Log2;

/**
 * The files uploaded for later requests, kept in the server's temporary folder (see
 * {@link ServerFolders}) under the names the upload servlet hands back.
 */
public class TempFileStore {

	private static final TempFileStore INSTANCE = new TempFileStore();

	private TempFileStore() {
	}

	public static TempFileStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Makes a new empty file of a name not used yet in the temporary folder.
	 * 
	 * @return the file, or null when there is no temporary folder or it can't be written
	 */
	public File createTempFile(ServletContext context) {
		File folder = ServerFolders.getInstance().getTempFolder(context);
		if (folder == null) {
			Log2.error("No temporary folder for uploads");
			return null;
		}
		try {
			return File.createTempFile("upload", ".tmp", folder);
		} catch (IOException e) {
			Log2.error(e);
			return null;
		}
	}

	/**
	 * @return the content of the file, or null when it can't be read (a missing file included)
	 */
	public static byte[] load(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			Log2.warn("Cannot read " + file.getAbsolutePath() + ": " + e);
			return null;
		}
	}
}
