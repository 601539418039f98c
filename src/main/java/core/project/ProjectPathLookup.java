package core.project;

import java.io.File;

import app.project.InstanceConfig;
import lib.naming.NameValidator;

/**
 * Resolves project directories, as projects and branches store them (relative to the current
 * organization's repository folder, or absolute), to the folders on disk.
 */
public class ProjectPathLookup {

	/**
	 * @return the existing folder of that project directory; null for a null or empty path or
	 *         when there is no such folder
	 */
	public File find(String projectDir) {
		if (projectDir == null || projectDir.isEmpty())
			return null;
		String repository = InstanceConfig.getCurrentOrganization().getRepositoryFolder();
		File folder = new File(NameValidator.resolvePath(projectDir, repository, false));
		return folder.isDirectory() ? folder : null;
	}
}
