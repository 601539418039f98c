package com.vp.vpserver.shared.model;

/**
 * A user or group offered as a member of a new project. A user has its user info id, name, e-mail
 * and whether it comes from LDAP; a group has its id, name, member count and whether it comes from
 * LDAP, and no e-mail.
 */
public class CoMemberDTO {

	private int id;
	private String name;
	private String email;
	private boolean group;
	private Integer memberCount;
	private boolean ldap;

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

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public boolean isLdap() {
		return ldap;
	}

	public void setLdap(boolean ldap) {
		this.ldap = ldap;
	}
}
