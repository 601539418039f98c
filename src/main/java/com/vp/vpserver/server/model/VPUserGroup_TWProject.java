/*
 * Plain entity that holds one membership's id, its UpdateProject flag and its group, project and
 * branch references; VPUserGroup_TWProjectDAO.deleteAndDissociate reads those references to take
 * the membership out of each related object.
 */
package com.vp.vpserver.server.model;

/**
 * A group's membership of a project (or of one of its branches).
 */
public class VPUserGroup_TWProject {

	/**
	 * Id and UpdateProject are primitives, so they read 0 and false until they are set.
	 */
	private int Id;
	private boolean UpdateProject;
	private VPUserGroup vPUserGroup;
	private TWProject tWProject;
	/**
	 * May be null; deleteAndDissociate checks for that and skips the branch when it is absent.
	 */
	private TWBranch tWBranch;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public boolean getUpdateProject() {
		return UpdateProject;
	}

	public void setUpdateProject(boolean value) {
		this.UpdateProject = value;
	}

	public VPUserGroup getvPUserGroup() {
		return vPUserGroup;
	}

	public void setvPUserGroup(VPUserGroup value) {
		this.vPUserGroup = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}

	public TWBranch gettWBranch() {
		return tWBranch;
	}

	public void settWBranch(TWBranch value) {
		this.tWBranch = value;
	}
}
