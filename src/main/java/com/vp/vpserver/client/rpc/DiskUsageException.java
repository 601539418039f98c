package com.vp.vpserver.client.rpc;

/**
 * Thrown when an upload or change would go over the organization's disk space or its
 * subscription does not allow it. The detail message is the reason shown to the user.
 */
public class DiskUsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public DiskUsageException(String message) {
		super(message);
	}

	/**
	 * The reason given when the exception was made, the same as getMessage().
	 */
	public String getDetailMessage() {
		return getMessage();
	}
}
