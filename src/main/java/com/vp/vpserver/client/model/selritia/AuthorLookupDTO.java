package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A user as the shared-diagram (SelriTia) clients show an author or member: the user info id, name
 * and e-mail, and whether the user has accepted the invitation to view the shared diagrams.
 */
public class AuthorLookupDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userInfoId;
	private String name;
	private String email;
	private boolean accepted;

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
}
