/*
 * Holds fifteen boolean flags, each false until a setter is called, so a permission that login
 * never set reads as denied. The flags are independent plain properties with no logic tying them
 * together. For example, adminSystem being true does not make any tw flag true here, so each check
 * reads its own flag.
 */
package com.vp.vpserver.server.jsp;

import java.io.Serializable;

/**
 * What a logged-in user may do, built at login from the user's own flags and those of the user's
 * groups, and kept in the HTTP session.
 */
public class UserPermission implements Serializable {

	/**
	 * The fixed serialVersionUID lets a stored session form still deserialize after compatible
	 * field changes. Under standard Java serialization, a field added later reads as false from an
	 * older form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept separate from adminRole, systemUser and managerRole; this class never derives one from
	 * another.
	 */
	private boolean adminSystem;
	private boolean adminRole;
	private boolean pmViewer;
	private boolean systemUser;
	private boolean managerRole;
	/**
	 * The six tw flags split project and user management into create, update and delete, each
	 * granted on its own. For example, a user may update projects without being able to create or
	 * delete them.
	 */
	private boolean twCreateProject;
	private boolean twUpdateProject;
	private boolean twDeleteProject;
	private boolean twCreateUser;
	private boolean twUpdateUser;
	private boolean twDeleteUser;
	/**
	 * The manage flags cover JIT work items, plugins and template projects, each granted
	 * separately from the tw flags above.
	 */
	private boolean manageJITWorkItems;
	private boolean managePlugins;
	private boolean manageTemplateProjects;
	private boolean loginedByCloud;

	public boolean isAdminSystem() {
		return adminSystem;
	}

	public void setAdminSystem(boolean adminSystem) {
		this.adminSystem = adminSystem;
	}

	public boolean isAdminRole() {
		return adminRole;
	}

	public void setAdminRole(boolean adminRole) {
		this.adminRole = adminRole;
	}

	public void setPmViewer(boolean pmViewer) {
		this.pmViewer = pmViewer;
	}

	public boolean isSystemUser() {
		return systemUser;
	}

	public void setSystemUser(boolean systemUser) {
		this.systemUser = systemUser;
	}

	public boolean isManagerRole() {
		return managerRole;
	}

	public void setManagerRole(boolean managerRole) {
		this.managerRole = managerRole;
	}

	public boolean isTwCreateProject() {
		return twCreateProject;
	}

	public void setTwCreateProject(boolean twCreateProject) {
		this.twCreateProject = twCreateProject;
	}

	public boolean isTwUpdateProject() {
		return twUpdateProject;
	}

	public void setTwUpdateProject(boolean twUpdateProject) {
		this.twUpdateProject = twUpdateProject;
	}

	public boolean isTwDeleteProject() {
		return twDeleteProject;
	}

	public void setTwDeleteProject(boolean twDeleteProject) {
		this.twDeleteProject = twDeleteProject;
	}

	public boolean isTwCreateUser() {
		return twCreateUser;
	}

	public void setTwCreateUser(boolean twCreateUser) {
		this.twCreateUser = twCreateUser;
	}

	public boolean isTwUpdateUser() {
		return twUpdateUser;
	}

	public void setTwUpdateUser(boolean twUpdateUser) {
		this.twUpdateUser = twUpdateUser;
	}

	public boolean isTwDeleteUser() {
		return twDeleteUser;
	}

	public void setTwDeleteUser(boolean twDeleteUser) {
		this.twDeleteUser = twDeleteUser;
	}

	public boolean isManageJITWorkItems() {
		return manageJITWorkItems;
	}

	public void setManageJITWorkItems(boolean manageJITWorkItems) {
		this.manageJITWorkItems = manageJITWorkItems;
	}

	public boolean isManagePlugins() {
		return managePlugins;
	}

	public void setManagePlugins(boolean managePlugins) {
		this.managePlugins = managePlugins;
	}

	public boolean isManageTemplateProjects() {
		return manageTemplateProjects;
	}

	public void setManageTemplateProjects(boolean manageTemplateProjects) {
		this.manageTemplateProjects = manageTemplateProjects;
	}

	public void setLoginedByCloud(boolean loginedByCloud) {
		this.loginedByCloud = loginedByCloud;
	}
}
