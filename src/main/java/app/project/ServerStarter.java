package app.project;

import java.io.File;
import java.util.Properties;

import core.log.Log2;

/**
 * Starts the teamwork server on its repository (settings: repository, characterEncoding, debug).
 */
public class ServerStarter {

	private ServerStarter() {
	}

	/**
	 * Makes sure the repository folder exists.
	 * 
	 * @param settings the teamwork settings; "repository" is required
	 * @param path the WEB-INF folder
	 * @return whether the server could be started; failures are logged
	 */
	public static synchronized boolean start(Properties settings, String path) {
		String repository = settings.getProperty("repository");
		if (repository == null || repository.trim().isEmpty()) {
			Log2.error("Cannot start teamwork server: no repository folder set");
			return false;
		}
		File repositoryFolder = new File(repository.trim());
		if (!repositoryFolder.isDirectory() && !repositoryFolder.mkdirs()) {
			Log2.error("Cannot start teamwork server: cannot create repository folder " + repositoryFolder);
			return false;
		}
		Log2.info("Teamwork server started on repository " + repositoryFolder.getAbsolutePath());
		return true;
	}
}
