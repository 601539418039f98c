package com.vp.vpserver.shared.admin;

/**
 * The active members (by user info id) and groups (by id) of a project.
 */
public class AdMembersAndGroupsDTO {

	private int[] members;
	private int[] groups;

	public int[] getMembers() {
		return members;
	}

	public void setMembers(int[] members) {
		this.members = members;
	}

	public int[] getGroups() {
		return groups;
	}

	public void setGroups(int[] groups) {
		this.groups = groups;
	}
}
