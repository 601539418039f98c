package com.vp.selritia.model;

/**
 * A member of the organization as a SelriTia client shows authors: user info id, name and email.
 */
public class TWKAuthorLookup {

	private int userInfoId;
	private String name;
	private String email;

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
