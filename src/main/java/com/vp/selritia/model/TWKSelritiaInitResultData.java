package com.vp.selritia.model;

/**
 * What a client gets on logging in: its organization and user, the members of the organization,
 * the projects shared to the user and the number of unread notifications.
 */
public class TWKSelritiaInitResultData extends TWKSelritiaResultData {

	private String orgName;
	private int userInfoId;
	private String userName;
	private TWKAuthorLookup[] members;
	private TWKSelriTiaProject[] projects;
	private int unreadNotificationCount;

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setMembers(TWKAuthorLookup[] members) {
		this.members = members;
	}

	public void setProjects(TWKSelriTiaProject[] projects) {
		this.projects = projects;
	}

	public void setUnreadNotificationCount(int unreadNotificationCount) {
		this.unreadNotificationCount = unreadNotificationCount;
	}
}
