package com.vp.vpserver.client.rpc;

/**
 * Thrown when a request is not logged in or lacks the permission an action needs. The message
 * says which.
 */
public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String message) {
		super(message);
	}
}
