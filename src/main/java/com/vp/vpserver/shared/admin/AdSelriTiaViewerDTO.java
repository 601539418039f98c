package com.vp.vpserver.shared.admin;

/**
 * A user that diagrams of a project were shared with through SelriTia: name, e-mail, user id, whether
 * the user is a viewer only, and whether this is a group.
 */
public class AdSelriTiaViewerDTO {

	private String name;
	private String email;
	private int userId;
	private boolean viewer;
	private boolean group;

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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isViewer() {
		return viewer;
	}

	public void setViewer(boolean viewer) {
		this.viewer = viewer;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}
}
