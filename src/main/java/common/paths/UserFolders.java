package common.paths;

import java.io.File;

import lib.util.Platform;

/**
 * The folders of the user the server runs as. The data folder holds what an embedded server keeps
 * beside its database: the repository, logs, temporary files, uploaded files and the stored
 * credentials.
 */
public class UserFolders {

	/** A system property that sets the data folder, for a server that must keep it elsewhere. */
	private static final String DATA_FOLDER_PROPERTY = "vpserver.dataFolder";

	private static final String APP_FOLDER = "VPServer";

	private UserFolders() {
	}

	/**
	 * The data folder: the path in the system property vpserver.dataFolder when set; otherwise
	 * %APPDATA%\VPServer on Windows, ~/Library/Application Support/VPServer on macOS and
	 * ~/.vpserver elsewhere. It may not exist yet.
	 */
	public static File getDataFolder() {
		String configured = System.getProperty(DATA_FOLDER_PROPERTY);
		if (configured != null && configured.trim().length() > 0) {
			return new File(configured.trim()).getAbsoluteFile();
		}
		File home = new File(System.getProperty("user.home"));
		if (Platform.isWindows()) {
			String appData = System.getenv("APPDATA");
			return new File(appData != null && appData.length() > 0 ? new File(appData) : home, APP_FOLDER);
		}
		if (Platform.isMac()) {
			return new File(new File(new File(home, "Library"), "Application Support"), APP_FOLDER);
		}
		return new File(home, "." + APP_FOLDER.toLowerCase());
	}
}
