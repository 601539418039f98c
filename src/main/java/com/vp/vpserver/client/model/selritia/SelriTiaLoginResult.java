package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * The login of a SelriTia client: the user as author (null when nothing is shared to the user), the
 * client's refresh state, the members of the organization, the projects and branches shared to the
 * user, and the number of unread notifications.
 */
public class SelriTiaLoginResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private AuthorLookupDTO currentUser;
	private SelriTiaClientRefreshHash refreshHash;
	private AuthorLookupDTO[] members;
	private SelriTiaProjectDTO[] projects;
	private int unreadNotificationCount;

	public AuthorLookupDTO getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(AuthorLookupDTO currentUser) {
		this.currentUser = currentUser;
	}

	public SelriTiaClientRefreshHash getRefreshHash() {
		return refreshHash;
	}

	public void setRefreshHash(SelriTiaClientRefreshHash refreshHash) {
		this.refreshHash = refreshHash;
	}

	public AuthorLookupDTO[] getMembers() {
		return members;
	}

	public void setMembers(AuthorLookupDTO[] members) {
		this.members = members;
	}

	public SelriTiaProjectDTO[] getProjects() {
		return projects;
	}

	public void setProjects(SelriTiaProjectDTO[] projects) {
		this.projects = projects;
	}

	public int getUnreadNotificationCount() {
		return unreadNotificationCount;
	}

	public void setUnreadNotificationCount(int unreadNotificationCount) {
		this.unreadNotificationCount = unreadNotificationCount;
	}
}
