package com.vp.vpserver.server.model;

/**
 * A team taking part in a sprint; sprintTeamId is its id within the organization.
 */
public class ScSprintTeam {

	private int Id;
	private int sprintTeamId;
	private int orgId;
	private UxSprint sprint;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSprintTeamId() {
		return sprintTeamId;
	}

	public void setSprintTeamId(int value) {
		this.sprintTeamId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public UxSprint getSprint() {
		return sprint;
	}

	public void setSprint(UxSprint value) {
		this.sprint = value;
	}
}
