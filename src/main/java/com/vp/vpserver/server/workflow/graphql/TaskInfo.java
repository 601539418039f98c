package com.vp.vpserver.server.workflow.graphql;

import org.camunda.bpm.engine.task.Task;

/**
 * A task with its assignee as a user id (null when unassigned) and the process it belongs to
 * (null when that process is not visible).
 */
public class TaskInfo {

	private Task task;
	private Integer assignee;
	private ProcessInfo processInfo;

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Integer getAssignee() {
		return assignee;
	}

	public void setAssignee(Integer assignee) {
		this.assignee = assignee;
	}

	public ProcessInfo getProcessInfo() {
		return processInfo;
	}

	public void setProcessInfo(ProcessInfo processInfo) {
		this.processInfo = processInfo;
	}
}
