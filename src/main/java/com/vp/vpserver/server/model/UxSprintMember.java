/*
 * Holds a sprint member's row id and organization id, the two properties UxSprintMemberCriteria
 * can filter on.
 */
package com.vp.vpserver.server.model;

/**
 * A member of a sprint.
 */
public class UxSprintMember {

	private int Id;
	private int orgId;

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
}
