package app.project;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The server's folders for temporary files (uploads among them) and logs. Folders set from the
 * server's settings are used as given; without them the folders lie under the web application's
 * WEB-INF as tmp and log.
 */
public class ServerFolders {

	private static final ServerFolders instance = new ServerFolders();

	private volatile String tempFolder;
	private volatile String logFolder;

	private ServerFolders() {
	}

	public static ServerFolders getInstance() {
		return instance;
	}

	/**
	 * Sets the folders from the server's settings. A null or blank path leaves that folder at its
	 * default. The files folder is taken along with the others but not served here: the project
	 * files are found through the organization's repository folder.
	 */
	public void setFolders(String tempFolder, String logFolder, String filesFolder) {
		this.tempFolder = tempFolder;
		this.logFolder = logFolder;
	}

	/**
	 * The folder for temporary files, created if missing. Uploaded files are kept here under the
	 * names the upload servlet returns.
	 * 
	 * @param context the web application, for the default folder; may be null
	 * @return the folder, or null when none is set and there is no context to default from
	 */
	public File getTempFolder(ServletContext context) {
		File folder = resolve(tempFolder, context, "tmp");
		if (folder != null) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * The folder for log files.
	 * 
	 * @return the folder, or null when none is set and there is no context to default from
	 */
	public File getLogFolder(ServletContext context) {
		return resolve(logFolder, context, "log");
	}

	private static File resolve(String path, ServletContext context, String defaultName) {
		if (path != null && path.trim().length() > 0) {
			return new File(path.trim());
		}
		String webInf = context == null ? null : context.getRealPath("/WEB-INF");
		return webInf == null ? null : new File(webInf, defaultName);
	}
}
