package com.vp.vpserver.client.model.task;

/**
 * Thrown when a task management request (such as a profile update) is refused. The message is
 * shown to the user.
 */
public class TaskManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskManagementException(String message) {
		super(message);
	}
}
