package com.vp.vpserver.server.model;

/**
 * A member of a sprint team; sprintTeamMemberId is its id within the organization.
 */
public class ScSprintTeamMember {

	private int Id;
	private int sprintTeamMemberId;
	private int orgId;
	private ScSprintTeam sprintTeam;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSprintTeamMemberId() {
		return sprintTeamMemberId;
	}

	public void setSprintTeamMemberId(int value) {
		this.sprintTeamMemberId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public ScSprintTeam getSprintTeam() {
		return sprintTeam;
	}

	public void setSprintTeam(ScSprintTeam value) {
		this.sprintTeam = value;
	}
}
