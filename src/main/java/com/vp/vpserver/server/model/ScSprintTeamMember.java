/*
 * Bean for one member of a sprint team, owned by an ScSprintTeam through the sprintTeam reference
 * and queried by ScSprintTeamMemberCriteria.
 */
package com.vp.vpserver.server.model;

/**
 * A member of a sprint team; sprintTeamMemberId is its id within the organization.
 */
public class ScSprintTeamMember {

	private int Id;
	private int sprintTeamMemberId;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	/**
	 * Kept as plain ints rather than object references, unlike sprintTeam; role has the same int
	 * form as ScTeamMember.role.
	 */
	private int userInfoId;
	private int role;
	private int orgId;
	/**
	 * Held as an object. ScSprintTeamMemberCriteria.sprintTeamId compares this team's row Id
	 * through the sprintTeam.Id path, not its sprintTeamId.
	 */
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

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int value) {
		this.userInfoId = value;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int value) {
		this.role = value;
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
