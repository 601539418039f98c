package com.vp.vpserver.shared.admin;

/**
 * A group as the group page shows and saves it: its members, permissions and projects. When saved,
 * also the user info ids of the members to remove.
 */
public class AdGroupDetailDTO extends AdGroupBasicDTO {

	private AdMemberBasicDTO[] members;
	private AdGroupPermissionDTO permission;
	private AdAccessProjectDTO[] projects;
	private int[] removedMembersId;

	public AdMemberBasicDTO[] getMembers() {
		return members;
	}

	public void setMembers(AdMemberBasicDTO[] members) {
		this.members = members;
	}

	public AdGroupPermissionDTO getPermission() {
		return permission;
	}

	public void setPermission(AdGroupPermissionDTO permission) {
		this.permission = permission;
	}

	public AdAccessProjectDTO[] getProjects() {
		return projects;
	}

	public void setProjects(AdAccessProjectDTO[] projects) {
		this.projects = projects;
	}

	public int[] getRemovedMembersId() {
		return removedMembersId;
	}

	public void setRemovedMembersId(int[] removedMembersId) {
		this.removedMembersId = removedMembersId;
	}
}
