package com.vp.vpserver.server.admin.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

/**
 * Ends a REST call with 401 Unauthorized when the request is not logged in.
 */
public class UnauthorizedException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message, Status.UNAUTHORIZED);
	}
}
