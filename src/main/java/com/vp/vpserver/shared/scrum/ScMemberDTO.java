package com.vp.vpserver.shared.scrum;

/**
 * A member of a scrum project as the project shows it: the user info id, name and e-mail, and when
 * the user info was last modified (milliseconds).
 */
public class ScMemberDTO {

	private int id;
	private String name;
	private String email;
	private long modifiedAt;

	public ScMemberDTO(int id, String name, String email, long modifiedAt) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.modifiedAt = modifiedAt;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}
}
