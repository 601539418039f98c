package com.vp.vpserver.server.model;

/**
 * A task milestone (task pool) of a project; twProjectId is the project's projectId, and
 * modifiedAt, in milliseconds, is null until it is first changed.
 */
public class TmMilestone {

	private int Id;
	private int milestoneId;
	private int twProjectId;
	private String name;
	private Long modifiedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getMilestoneId() {
		return milestoneId;
	}

	public void setMilestoneId(int value) {
		this.milestoneId = value;
	}

	public int getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(int value) {
		this.twProjectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public Long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Long value) {
		this.modifiedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
