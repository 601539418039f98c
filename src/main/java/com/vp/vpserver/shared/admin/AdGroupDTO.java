package com.vp.vpserver.shared.admin;

/**
 * A group row of the admin group list: whether it comes from LDAP, and its project and member counts.
 */
public class AdGroupDTO extends AdGroupBasicDTO {

	private boolean ldap;
	private int projectCount;
	private int memberCount;

	public boolean isLdap() {
		return ldap;
	}

	public void setLdap(boolean ldap) {
		this.ldap = ldap;
	}

	public int getProjectCount() {
		return projectCount;
	}

	public void setProjectCount(int projectCount) {
		this.projectCount = projectCount;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
}
