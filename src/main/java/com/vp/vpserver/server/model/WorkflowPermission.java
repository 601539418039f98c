package com.vp.vpserver.server.model;

/**
 * Settings of a workflow (process blueprint) that are not tied to a user: viewByAssignee lets
 * the assignees of its tasks view it.
 */
public class WorkflowPermission {

	private int Id;
	private int workflowId;
	private boolean viewByAssignee;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(int value) {
		this.workflowId = value;
	}

	public boolean getViewByAssignee() {
		return viewByAssignee;
	}

	public void setViewByAssignee(boolean value) {
		this.viewByAssignee = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
