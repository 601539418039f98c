/*
 * Handles an install call: it checks the caller's sign-in, imports an earlier install folder when
 * one is named, then finishes setup with the context's repository folder, on this web
 * application's WEB-INF.
 */
package app.install;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import com.vp.vpserver.client.model.install.InstallContext;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.client.rpc.install.InstallController;
import com.vp.vpserver.client.rpc.install.InstallControllerException;

import app.project.VpositoryXsrfServiceServlet;
import app.session.AuthHelper;

/**
 * The install controller: runs the setup steps of TeamworkServerSetup for a signed-in system
 * administrator, on this web application's WEB-INF.
 */
public class InstallControllerImpl extends VpositoryXsrfServiceServlet implements InstallController {

	private static final long serialVersionUID = 1L;

	@Override
	public void install(String oldInstallFolder, InstallContext context) throws InstallControllerException, AuthorizationException {
		HttpServletRequest request = getThreadLocalRequest();
		// The sign-in check comes before any setup step, so a refused caller leaves the files as
		// they were.
		AuthHelper.requireLogin(request, true);
		String path = getServletContext().getRealPath("/WEB-INF");
		// A null folder means there is no earlier install to import.
		if (oldInstallFolder != null) {
			TeamworkServerSetup.importLegacyInstall(context, path, new File(oldInstallFolder));
		}
		TeamworkServerSetup.finishSetup(context.getRepositoryFolder(), path, request);
	}
}
