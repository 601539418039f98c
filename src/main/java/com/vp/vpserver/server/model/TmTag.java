package com.vp.vpserver.server.model;

/**
 * A task tag; tagId is its id within the organization.
 */
public class TmTag {

	private int Id;
	private int tagId;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int value) {
		this.tagId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
