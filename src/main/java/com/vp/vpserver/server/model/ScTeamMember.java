package com.vp.vpserver.server.model;

/**
 * A member of a team (ScTeam.teamMembers): the member's user info id and role in the team.
 */
public class ScTeamMember {

	private int userInfoId;
	private int role;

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
}
