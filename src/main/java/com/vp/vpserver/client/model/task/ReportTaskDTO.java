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

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public void setReportType(short reportType) {
		this.reportType = reportType;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
