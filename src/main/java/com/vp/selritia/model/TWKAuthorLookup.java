package com.vp.selritia.model;

/**
 * A member of the organization as a SelriTia client shows authors: user info id, name and email.
 */
public class TWKAuthorLookup {

	private int userInfoId;
	private String name;
	private String email;
	private boolean accepted;

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Whether the user has accepted the invitation that a share sent (users without one have). */
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
}
