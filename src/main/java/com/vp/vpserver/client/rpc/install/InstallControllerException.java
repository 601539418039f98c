package com.vp.vpserver.client.rpc.install;

/**
 * Thrown when a step of the server installation (such as importing an old install) fails.
 */
public class InstallControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallControllerException(String message) {
		super(message);
	}
}
