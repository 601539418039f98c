package com.vp.vpserver.server.model;

/**
 * A sprint of a project; sprintId is its id within the organization.
 */
public class UxSprint {

	private int Id;
	private int sprintId;
	private String twProjectId;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSprintId() {
		return sprintId;
	}

	public void setSprintId(int value) {
		this.sprintId = value;
	}

	public String getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(String value) {
		this.twProjectId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
