package com.vp.vpserver.server.diagram.rest;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers a ClientErrorException of status 402 (Payment Required: the function needs a paid
 * subscription) with 402 and its message as plain text. Every other client error keeps the
 * response it carries, as Jersey would give it without this mapper; ForbiddenException and
 * BadRequestException have mappers of their own.
 */
public class PaymentRequiredExceptionMapper implements ExceptionMapper<ClientErrorException> {

	private static final int PAYMENT_REQUIRED = 402;

	@Override
	public Response toResponse(ClientErrorException exception) {
		Response response = exception.getResponse();
		if (response.getStatus() != PAYMENT_REQUIRED) {
			return response;
		}
		String message = exception.getMessage();
		return Response.status(PAYMENT_REQUIRED)
				.entity(message == null ? "" : message)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.build();
	}
}
