package server.setup;

import java.io.File;

import javax.servlet.ServletContext;

import com.vp.vpserver.server.model.VPOrganization;

import app.project.InstanceConfig;
import app.project.ServerFolders;
import core.log.Log2;

/**
 * The first step of the server's start once its database is ready (see
 * ServerServlet.initSubsystems): makes the folders the server works in, the temporary and log
 * folders and the repository folder of the current organization, so that the features and
 * services started after it find them.
 */
public class ContextInitializer {

	private ContextInitializer() {
	}

	public static void initialize(ServletContext servletContext) {
		ServerFolders.getInstance().getTempFolder(servletContext);
		File logFolder = ServerFolders.getInstance().getLogFolder(servletContext);
		if (logFolder != null) {
			logFolder.mkdirs();
		}
		VPOrganization organization = InstanceConfig.getCurrentOrganization();
		if (organization != null && organization.getRepositoryFolder() != null) {
			File repository = new File(organization.getRepositoryFolder());
			if (!repository.isDirectory() && !repository.mkdirs()) {
				Log2.warn("Cannot create the repository folder " + repository.getAbsolutePath());
			}
		}
	}
}
