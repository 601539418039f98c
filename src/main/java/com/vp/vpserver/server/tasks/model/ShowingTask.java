package com.vp.vpserver.server.tasks.model;

/**
 * The task a task (Tasifier) client shows: its task id and the milestone it is in.
 */
public class ShowingTask {

	private int taskId;
	private int milestoneId;

	public int getTaskId() {
		return taskId;
	}

	public int getMilestoneId() {
		return milestoneId;
	}
}
