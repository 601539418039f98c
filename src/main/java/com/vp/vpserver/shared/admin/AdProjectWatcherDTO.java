/*
 * Carries one watcher of a project as a plain bean with no logic. Its fields match
 * AdProjectMemberDTO's, except that one interest value takes the place of the commit flag and the
 * client permissions.
 */
package com.vp.vpserver.shared.admin;

/**
 * A member or group watching a project, with what it watches (the watcher's interest).
 */
public class AdProjectWatcherDTO {

	private int id;
	private String name;
	private String email;
	/**
	 * The setters store values unchecked, so the code filling this object must keep group,
	 * memberCount and email consistent.
	 */
	private boolean group;
	private int memberCount;
	private boolean defaultShowEmail;
	/**
	 * Kept as a bare int with no named constants or checks, so any value passes through unchanged.
	 */
	private int interest;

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

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public boolean isDefaultShowEmail() {
		return defaultShowEmail;
	}

	public void setDefaultShowEmail(boolean defaultShowEmail) {
		this.defaultShowEmail = defaultShowEmail;
	}

	public int getInterest() {
		return interest;
	}

	public void setInterest(int interest) {
		this.interest = interest;
	}
}
