package com.vp.vpserver.client.rpc.teamworkserver;

/**
 * Thrown when a Teamwork server operation (project import, save, branch lookup) fails. The
 * message is shown to the user.
 */
public class TeamworkServerControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamworkServerControllerException(String message) {
		super(message);
	}
}
