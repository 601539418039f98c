package com.vp.selritia.model;

/**
 * Users as authors: the users of a project, the viewers of a project or the users a diagram is
 * shared with.
 */
public class TWKSelriTiaUsersResultData extends TWKSelritiaResultData {

	private TWKAuthorLookup[] users;

	public void setUsers(TWKAuthorLookup[] users) {
		this.users = users;
	}
}
