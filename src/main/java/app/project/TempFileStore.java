package app.project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import com.vp.vpserver.server.admin.rest.MemberResource;

import core.log.Log2;

/**
 * The files uploaded for later requests, kept in the server's temporary folder (see
 * {@link ServerFolders}) under the names the upload servlet hands back. A picture that a
 * signed-in user uploads is kept in the user's upload folder as well (see {@link #keepPicture}).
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
	 * Keeps an uploaded picture (a file that an image reader knows) of the signed-in user under the
	 * same name in the user's upload folder, where the profile update and the removal of member
	 * attachments look for it (MemberResource.getUploadRealPath): as a second link to the file where
	 * the file system allows, else as a copy. Other uploads, and uploads without a signed-in user,
	 * are left alone.
	 */
	public void keepPicture(HttpServletRequest request, File file) {
		int userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
		if (userInfoId < 0) {
			return;
		}
		File kept = MemberResource.getUploadRealPath(userInfoId, file.getName());
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null || !ImageIO.getImageReaders(in).hasNext()) {
				return;
			}
			Files.createDirectories(kept.getParentFile().toPath());
			try {
				Files.createLink(kept.toPath(), file.toPath());
			} catch (IOException | UnsupportedOperationException e) {
				Files.copy(file.toPath(), kept.toPath());
			}
		} catch (IOException e) {
			Log2.error("Cannot keep the upload " + file + " as " + kept + ": " + e);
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
