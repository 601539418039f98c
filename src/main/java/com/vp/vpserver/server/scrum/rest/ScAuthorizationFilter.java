package com.vp.vpserver.server.scrum.rest;

import java.lang.reflect.Method;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import app.command.ProductLicense;
import app.project.DiagramShareUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;

import com.vp.vpserver.server.diagram.rest.WebDiagramRequiredOnlineEdition;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo;

/**
 * Checks the methods marked with @Authorized. The caller names its client (browser page) with
 * the X-VP-Session-Token header; a client not yet known is registered with the session named by
 * X-VP-Session-Id. Without a valid session the call ends with 401; a session the annotation does
 * not allow gets 403.
 */
@Provider
@Authorized
@Priority(Priorities.AUTHORIZATION)
public class ScAuthorizationFilter implements ContainerRequestFilter {

	/** LicenseHolder.getEdition of the Viewer edition (read only). */
	private static final int VIEWER_EDITION = 1;
	/** LicenseHolder.getEdition of the Professional edition; Enterprise is higher. */
	private static final int PROFESSIONAL_EDITION = 12;

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private HttpServletRequest request;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		Authorized authorized = findAnnotation();
		if (authorized == null) {
			return;
		}
		LicenseHolder holder = authorize();
		if (holder == null) {
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
			return;
		}
		if (!authorized.viewer() && (holder.getEdition() == VIEWER_EDITION || DiagramShareUtil.isFolderShared(holder))) {
			throw new ForbiddenException("Viewers cannot use this function.");
		}
		if (authorized.professional() && holder.getEdition() < PROFESSIONAL_EDITION) {
			throw new ForbiddenException("This function requires Professional Edition or higher.");
		}
		if (authorized.onlineEdition().length > 0) {
			int edition = editionOf(authorized.onlineEdition()[0]);
			DiagramShareUtil.validateAccess(request, holder, 0, new WebDiagramRequiredOnlineEdition(edition), false, true, false);
		}
	}

	private Authorized findAnnotation() {
		Method method = resourceInfo.getResourceMethod();
		Authorized authorized = method == null ? null : method.getAnnotation(Authorized.class);
		if (authorized == null && resourceInfo.getResourceClass() != null) {
			authorized = resourceInfo.getResourceClass().getAnnotation(Authorized.class);
		}
		return authorized;
	}

	/**
	 * The session of the calling client, registering the client when it is new; null when there
	 * is no valid session.
	 */
	private LicenseHolder authorize() {
		String clientId = request.getHeader("X-VP-Session-Token");
		if (clientId == null) {
			return null;
		}
		ScClientController controller = ScClientController.instance();
		ScClientInfo client = controller.getClient(clientId);
		String sessionId = client != null ? client.getSessionId() : request.getHeader("X-VP-Session-Id");
		if (sessionId == null) {
			return null;
		}
		LicenseHolder holder = DiagramLookup.getInstance().findSession(sessionId);
		if (holder == null || !DiagramLookup.getInstance().isSessionValid(holder)) {
			return null;
		}
		if (client == null) {
			controller.register(clientId, sessionId, holder.getUserInfoId());
		} else if (client.getUserInfoId() != holder.getUserInfoId()) {
			return null;
		}
		return holder;
	}

	/**
	 * The online edition (ProductLicense.EDITION_*) of an edition code; an unknown code asks for
	 * the highest edition, so it lets nobody pass by mistake.
	 */
	private static int editionOf(String code) {
		for (int edition = ProductLicense.EDITION_EXPRESS; edition <= ProductLicense.EDITION_BUSINESS; edition++) {
			if (ProductLicense.getEditionCode(edition).equals(code)) {
				return edition;
			}
		}
		return ProductLicense.EDITION_BUSINESS;
	}
}
