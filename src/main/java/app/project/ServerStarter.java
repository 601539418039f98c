package app.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import core.log.Log2;

/**
 * Starts the teamwork server on its repository. The settings (repository, characterEncoding,
 * debug) are written to VPTeamwork.properties in the given WEB-INF folder, where a later install
 * finds the repository of this one (see TeamworkServerSetup.importLegacyInstall).
 */
public class ServerStarter {

	private ServerStarter() {
	}

	/**
	 * Makes sure the repository folder exists and records the settings.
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
		try (OutputStream out = new FileOutputStream(new File(path, "VPTeamwork.properties"))) {
			settings.store(out, "Teamwork server settings");
		} catch (IOException e) {
			Log2.error(e);
			return false;
		}
		Log2.info("Teamwork server started on repository " + repositoryFolder.getAbsolutePath());
		return true;
	}
}
