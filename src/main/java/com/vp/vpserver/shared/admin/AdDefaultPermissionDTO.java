package com.vp.vpserver.shared.admin;

/**
 * Whether the workspace lets members be created and projects be created.
 */
public class AdDefaultPermissionDTO {

	private boolean createMember;
	private boolean createProject;

	public boolean isCreateMember() {
		return createMember;
	}

	public void setCreateMember(boolean createMember) {
		this.createMember = createMember;
	}

	public boolean isCreateProject() {
		return createProject;
	}

	public void setCreateProject(boolean createProject) {
		this.createProject = createProject;
	}
}
