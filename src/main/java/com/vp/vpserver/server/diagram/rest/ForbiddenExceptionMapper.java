package com.vp.vpserver.server.diagram.rest;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers a ForbiddenException with 403 and its message as plain text, so that the pages can tell
 * why the call was refused (for example "Subscription required: st" or "Redirect: /selritia.jsp").
 */
public class ForbiddenExceptionMapper implements ExceptionMapper<ForbiddenException> {

	@Override
	public Response toResponse(ForbiddenException exception) {
		String message = exception.getMessage();
		return Response.status(Response.Status.FORBIDDEN)
				.entity(message == null ? "" : message)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.build();
	}
}
