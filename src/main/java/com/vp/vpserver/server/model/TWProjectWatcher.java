package com.vp.vpserver.server.model;

/**
 * A user or a user group that watches a project and is mailed its commits. interest All also
 * reports the changed diagrams.
 */
public class TWProjectWatcher {

	/** Interest in every change, diagram changes included. */
	public static final int All = 2;

	private int Id;
	private int interest;
	private VPUser user;
	private VPUserGroup userGroup;
	private TWProject tWProject;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getInterest() {
		return interest;
	}

	public void setInterest(int value) {
		this.interest = value;
	}

	public VPUser getUser() {
		return user;
	}

	public void setUser(VPUser value) {
		this.user = value;
	}

	public VPUserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(VPUserGroup value) {
		this.userGroup = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}
}
