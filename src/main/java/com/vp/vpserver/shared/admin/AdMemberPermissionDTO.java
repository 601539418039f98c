/*
 * Adds 13 boolean permission flags to those inherited from AdClientPermission, each with an
 * is-getter and a setter that stores the value unchanged. All 13 start false, and the class
 * enforces no relation between them: memberDelete may be true while memberUpdate is false. Most of
 * these flags share names with AdGroupPermissionDTO, but the two classes have no common type, and
 * nothing here converts one into the other.
 */
package com.vp.vpserver.shared.admin;

/**
 * A member's permissions as the admin pages show and edit them: the client permissions plus the
 * right to create, update and delete projects and members, the management rights and the status and
 * tag configurations.
 */
public class AdMemberPermissionDTO extends AdClientPermission {

	private boolean projectCreate;
	private boolean projectUpdate;
	private boolean projectDelete;
	private boolean memberCreate;
	private boolean memberUpdate;
	/**
	 * memberDelete has no counterpart declared in AdGroupPermissionDTO.
	 */
	private boolean memberDelete;
	private boolean manageJITWorkItems;
	private boolean managePlugins;
	private boolean manageTemplateProjects;
	private boolean manageProcessBlueprint;
	/**
	 * These last three flags match same-named fields of AdGroupPermissionDTO.
	 */
	private boolean configureUserStoryStatuses;
	private boolean configureTaskPoolStatuses;
	private boolean configureTaskTag;

	/**
	 * Each getter returns its own field. Setters overwrite with no check, and setting one flag
	 * never changes another flag or any inherited one.
	 */
	public boolean isProjectCreate() {
		return projectCreate;
	}

	public void setProjectCreate(boolean projectCreate) {
		this.projectCreate = projectCreate;
	}

	public boolean isProjectUpdate() {
		return projectUpdate;
	}

	public void setProjectUpdate(boolean projectUpdate) {
		this.projectUpdate = projectUpdate;
	}

	public boolean isProjectDelete() {
		return projectDelete;
	}

	public void setProjectDelete(boolean projectDelete) {
		this.projectDelete = projectDelete;
	}

	public boolean isMemberCreate() {
		return memberCreate;
	}

	public void setMemberCreate(boolean memberCreate) {
		this.memberCreate = memberCreate;
	}

	public boolean isMemberUpdate() {
		return memberUpdate;
	}

	public void setMemberUpdate(boolean memberUpdate) {
		this.memberUpdate = memberUpdate;
	}

	public boolean isMemberDelete() {
		return memberDelete;
	}

	public void setMemberDelete(boolean memberDelete) {
		this.memberDelete = memberDelete;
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

	public boolean isManageProcessBlueprint() {
		return manageProcessBlueprint;
	}

	public void setManageProcessBlueprint(boolean manageProcessBlueprint) {
		this.manageProcessBlueprint = manageProcessBlueprint;
	}

	public boolean isConfigureUserStoryStatuses() {
		return configureUserStoryStatuses;
	}

	public void setConfigureUserStoryStatuses(boolean configureUserStoryStatuses) {
		this.configureUserStoryStatuses = configureUserStoryStatuses;
	}

	public boolean isConfigureTaskPoolStatuses() {
		return configureTaskPoolStatuses;
	}

	public void setConfigureTaskPoolStatuses(boolean configureTaskPoolStatuses) {
		this.configureTaskPoolStatuses = configureTaskPoolStatuses;
	}

	public boolean isConfigureTaskTag() {
		return configureTaskTag;
	}

	/**
	 * Like each setter here it returns void, so calls cannot be chained.
	 */
	public void setConfigureTaskTag(boolean configureTaskTag) {
		this.configureTaskTag = configureTaskTag;
	}
}
