package com.vp.vpserver.server.model;

/**
 * A role in a task, and the member assigned to it.
 */
public class TmTaskRole {

	private int Id;
	private int orgId;
	private VPUserInfo assignTo;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUserInfo getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(VPUserInfo value) {
		this.assignTo = value;
	}
}
