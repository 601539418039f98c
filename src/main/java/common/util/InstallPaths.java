package common.util;

import java.io.File;

/**
 * Where the server keeps the files of its installation that outlive a redeployment of the web
 * application, such as the record of when it was installed: the home folder of the user the
 * server runs as.
 */
public class InstallPaths {

	private InstallPaths() {
	}

	/** The installation file of that name; it may not exist yet. */
	public static File getFile(String name) {
		return new File(System.getProperty("user.home"), name);
	}
}
