package com.vp.vpserver.client.rpc.install;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.vp.vpserver.client.model.install.InstallContext;
import com.vp.vpserver.client.rpc.AuthorizationException;

/**
 * The install wizard's service: the setup steps of the server. Its calls carry the XSRF token of
 * the token service beside it.
 */
public interface InstallController extends XsrfProtectedService {

	/**
	 * Imports the old install in oldInstallFolder (the folder holding its WEB-INF; null for none),
	 * then finishes the setup on the context's repository folder and opens an admin session.
	 */
	void install(String oldInstallFolder, InstallContext context) throws InstallControllerException, AuthorizationException;
}
