package com.vp.vpserver.client.model.install;

import java.io.Serializable;

/**
 * A user of an old Teamwork install chosen for import: the user name it had there, the email it
 * gets here and, optionally, an encrypted password that replaces the old one.
 */
public class TeamworkExistingUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String email;
	private String password;

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Encrypted, or null to keep the password of the old install.
	 */
	public String getPassword() {
		return password;
	}
}
