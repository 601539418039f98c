package com.vp.vpserver.shared.scrum;

/**
 * A user as the member manager of a project lists it: user info id (0 or less for someone to invite
 * by e-mail), name and e-mail, whether the user may write to the project, and whether the user has
 * accepted the invitation.
 */
public class ScProjectMemberDTO {

	private int id;
	private String name;
	private String email;
	private boolean writePermission;
	private boolean acceptedInvite;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public boolean getWritePermission() {
		return writePermission;
	}

	public void setWritePermission(boolean writePermission) {
		this.writePermission = writePermission;
	}

	public boolean isAcceptedInvite() {
		return acceptedInvite;
	}

	public void setAcceptedInvite(boolean acceptedInvite) {
		this.acceptedInvite = acceptedInvite;
	}
}
