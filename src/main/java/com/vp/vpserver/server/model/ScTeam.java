package com.vp.vpserver.server.model;

/**
 * A team of a project's story map; teamId is its id within the organization.
 */
public class ScTeam {

	private int Id;
	private int teamId;
	private int projectId;
	private String name;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int value) {
		this.teamId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getBaggageId() {
		return baggageId;
	}

	public void setBaggageId(String value) {
		this.baggageId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
