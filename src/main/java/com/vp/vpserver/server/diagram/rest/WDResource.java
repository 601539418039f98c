/*
 * Base class for the diagram REST resources, holding the injected servlet request and response and
 * an optional session token header. getSession resolves a license holder from that token, or from
 * the HTTP session when the header is absent, and the validate methods run access checks on that
 * holder before returning its user info id.
 */
package com.vp.vpserver.server.diagram.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import app.project.DiagramShareUtil;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;

public class WDResource {
	@Context
	HttpServletRequest request;
	@Context
	HttpServletResponse response;

	@HeaderParam("X-VP-Session-Token")
	protected String _sessionId;

	/**
	 * Validates the session with the default access level.
	 * 
	 * @return UserInfoID
	 */
	protected int validateAndGetUserInfoId() {
		// Delegates with access level 5, minimum edition 0 and secure HTTP not required.
		return validateAndGetUserInfoId(5, 0, false);
	}

	protected int validateAndGetUserInfoId(int minimumAccessLevel, int minimumEdition, boolean isSecureHttp) {
		LicenseHolder holder = getSession();
		DiagramShareUtil.validateAccess(
				request, holder, minimumAccessLevel, new WebDiagramRequiredOnlineEdition(minimumEdition),
				false, true, isSecureHttp);

		return holder.getUserInfoId();
	}

	protected LicenseHolder getSession() {
		// The header token takes precedence over the id of the servlet session.
		String sessionId = _sessionId == null ? SessionUtil.getSessionId(request.getSession()) : _sessionId;
		LicenseHolder holder = DiagramLookup.getInstance().findSession(sessionId);
		// An unknown or invalid session gives 401; the redirect check runs only after that, and
		// gives 403.
		if (holder == null || !DiagramLookup.getInstance().isSessionValid(holder)) {
			throw new WebApplicationException(Status.UNAUTHORIZED);
		}
		if (holder.isRedirectRequired()) {
			throw new ForbiddenException("Redirect: /selritia.jsp");
		}
		return holder;
	}

	protected int getUserInfoId() {
		// Only the session lookup applies here, with no access-level or edition check.
		return getSession().getUserInfoId();
	}
}
