package com.vp.vpserver.client.model.task;

import java.io.Serializable;

/**
 * The report of one task pool (milestone): its id, name and project id (null when not found), and
 * the number of its tasks newly assigned to, processed, completed and closed by the user, and those
 * outstanding.
 */
public class ReportEntryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int taskPoolId;
	private String taskPoolName;
	private Integer projectId;
	private int newAssigned;
	private int processed;
	private int completed;
	private int closed;
	private int outstanding;

	public void setTaskPoolId(int taskPoolId) {
		this.taskPoolId = taskPoolId;
	}

	public void setTaskPoolName(String taskPoolName) {
		this.taskPoolName = taskPoolName;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public int getNewAssigned() {
		return newAssigned;
	}

	public void setNewAssigned(int newAssigned) {
		this.newAssigned = newAssigned;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	public int getClosed() {
		return closed;
	}

	public void setClosed(int closed) {
		this.closed = closed;
	}

	public void setOutstanding(int outstanding) {
		this.outstanding = outstanding;
	}
}
