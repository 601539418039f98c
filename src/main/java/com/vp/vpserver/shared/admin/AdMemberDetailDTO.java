package com.vp.vpserver.shared.admin;

/**
 * A member as the member page shows and saves it: its Google id, whether it manages the cloud
 * workspace, whether its invitation is still waiting, its permissions, projects and groups. When
 * saved, also a new password (empty to keep it) and the TW ids of the projects and groups to leave.
 */
public class AdMemberDetailDTO extends AdMemberBasicDTO {

	private String googleId;
	private boolean cloudManager;
	private boolean waitingAccept;
	private String password;
	private AdMemberPermissionDTO permission;
	private AdAccessProjectDTO[] projects;
	private AdGroupBasicDTO[] groups;
	private String[] removedProjectsTwId;
	private String[] removedGroupsTwId;

	public String getGoogleId() {
		return googleId;
	}

	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}

	public boolean isCloudManager() {
		return cloudManager;
	}

	public void setCloudManager(boolean cloudManager) {
		this.cloudManager = cloudManager;
	}

	public boolean isWaitingAccept() {
		return waitingAccept;
	}

	public void setWaitingAccept(boolean waitingAccept) {
		this.waitingAccept = waitingAccept;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public AdMemberPermissionDTO getPermission() {
		return permission;
	}

	public void setPermission(AdMemberPermissionDTO permission) {
		this.permission = permission;
	}

	public AdAccessProjectDTO[] getProjects() {
		return projects;
	}

	public void setProjects(AdAccessProjectDTO[] projects) {
		this.projects = projects;
	}

	public AdGroupBasicDTO[] getGroups() {
		return groups;
	}

	public void setGroups(AdGroupBasicDTO[] groups) {
		this.groups = groups;
	}

	public String[] getRemovedProjectsTwId() {
		return removedProjectsTwId;
	}

	public void setRemovedProjectsTwId(String[] removedProjectsTwId) {
		this.removedProjectsTwId = removedProjectsTwId;
	}

	public String[] getRemovedGroupsTwId() {
		return removedGroupsTwId;
	}

	public void setRemovedGroupsTwId(String[] removedGroupsTwId) {
		this.removedGroupsTwId = removedGroupsTwId;
	}
}
