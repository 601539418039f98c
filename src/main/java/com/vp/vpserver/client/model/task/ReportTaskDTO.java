package com.vp.vpserver.client.model.task;

import java.io.Serializable;

/**
 * A task in a user's task report: the project id, the report type (0 new assigned, 1 processed, 2
 * completed, 3 closed, 4 pending) and the subject.
 */
public class ReportTaskDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int projectId;
	private short reportType;
	private String subject;
	private int taskId;
	private int milestoneId;
	private short status;
	private long modifiedAt;
	private Long dueDate;

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public void setReportType(short reportType) {
		this.reportType = reportType;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setMilestoneId(int milestoneId) {
		this.milestoneId = milestoneId;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}
}
