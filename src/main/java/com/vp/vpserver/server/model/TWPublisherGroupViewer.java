/*
 * Holds a persistence id, an organization id, the VPUserGroup that is granted viewing, and the
 * TWProject and TWBranch it belongs to. TWPublisherGroupViewerDAO.deleteAndDissociate checks
 * project and branch separately and removes the viewer from each one that is set.
 */
package com.vp.vpserver.server.model;

/**
 * A user group whose members may view what a project or branch publishes to SelriTia.
 */
public class TWPublisherGroupViewer {

	private int Id;
	private int orgId;
	private VPUserGroup userGroup;
	private TWProject project;
	private TWBranch branch;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(VPUserGroup value) {
		this.userGroup = value;
	}

	public TWProject getProject() {
		return project;
	}

	public void setProject(TWProject value) {
		this.project = value;
	}

	public TWBranch getBranch() {
		return branch;
	}

	public void setBranch(TWBranch value) {
		this.branch = value;
	}
}
