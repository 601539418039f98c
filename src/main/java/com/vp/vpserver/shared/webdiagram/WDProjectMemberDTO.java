package com.vp.vpserver.shared.webdiagram;

/**
 * A person to invite into a web diagram project: name, email, and whether the new member may
 * change the project.
 */
public class WDProjectMemberDTO {

	private String name;
	private String email;
	private boolean writePermission;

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

	public boolean getWritePermission() {
		return writePermission;
	}

	public void setWritePermission(boolean writePermission) {
		this.writePermission = writePermission;
	}
}
