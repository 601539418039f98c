package com.vp.selritia.model;

/**
 * The members of a project or branch, directly or through a group, by user info id.
 */
public class TWKSelriTiaGetProjectMembersResultData extends TWKSelritiaResultData {

	private int[] memberIds;

	public int[] getMemberIds() {
		return memberIds;
	}

	public void setMemberIds(int[] memberIds) {
		this.memberIds = memberIds;
	}
}
