/*
 * Holds a use case statement's row id, project id and organization id, the three properties
 * UxUseCaseStatementCriteria filters on.
 */
package com.vp.vpserver.server.model;

/**
 * A statement of a use case of a project.
 */
public class UxUseCaseStatement {

	private int Id;
	private String twProjectId;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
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
