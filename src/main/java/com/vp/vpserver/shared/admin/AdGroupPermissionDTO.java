/*
 * Carries a group's permissions as 30 independent booleans, each with an is-getter and a setter
 * that stores the value unchanged. Every flag starts false, so a new instance grants nothing until
 * its setters are called with true. The class enforces no relation between flags: projectDelete
 * may be true while projectUpdate is false, and the object keeps it that way. The class neither
 * extends another type nor implements Serializable.
 */
package com.vp.vpserver.shared.admin;

/**
 * A group's permissions as the admin pages show and edit them: creating, updating and deleting
 * projects, creating and updating members, managing groups and the other management rights, and the
 * client permissions the group's members get.
 */
public class AdGroupPermissionDTO {

	/**
	 * These five flags share names with fields of AdMemberPermissionDTO, but the two classes have
	 * no common type. A flag added to or renamed in one therefore does not appear in the other.
	 */
	private boolean projectCreate;
	private boolean projectUpdate;
	private boolean projectDelete;
	private boolean memberCreate;
	private boolean memberUpdate;
	/**
	 * This class has a manageGroups flag and no memberDelete flag, while AdMemberPermissionDTO
	 * declares memberDelete and no manageGroups.
	 */
	private boolean manageGroups;
	private boolean manageJITWorkItems;
	private boolean managePlugins;
	private boolean manageTemplateProjects;
	private boolean manageProcessBlueprint;
	/**
	 * accessLockedContent through configureAutoMirrorModelElement, and later customProcessCanvas
	 * and the tag and branch flags, are not declared in AdMemberPermissionDTO itself.
	 */
	private boolean accessLockedContent;
	private boolean changeProjectOptions;
	private boolean manageReferenceProject;
	private boolean configureProjectStereotypes;
	private boolean configureProjectManagementLookups;
	private boolean configureDefaultTaggedValues;
	private boolean configureBusinessRuleKeywords;
	private boolean configureRequirements;
	private boolean configureDesignPattern;
	private boolean configureViewpoints;
	private boolean configureDocComposerElementTemplates;
	private boolean configureAutoMirrorModelElement;
	/**
	 * These three status and tag flags are also declared, with the same names, in
	 * AdMemberPermissionDTO.
	 */
	private boolean configureUserStoryStatuses;
	private boolean configureTaskPoolStatuses;
	private boolean configureTaskTag;
	private boolean customProcessCanvas;
	private boolean tagCreate;
	/**
	 * The branch flags are independent of one another: branchMerge or branchDelete may be true
	 * while branchCreate is false.
	 */
	private boolean branchCreate;
	private boolean branchMerge;
	private boolean branchDelete;

	/**
	 * Each getter returns its field with nothing derived from other flags, so a flag reads false
	 * unless its setter was last called with true.
	 */
	public boolean isProjectCreate() {
		return projectCreate;
	}

	/**
	 * Setters overwrite without checks. Calling one twice keeps only the last value, and setting
	 * one flag never changes another.
	 */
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

	/**
	 * An is-getter on a primitive boolean makes JavaBeans introspection report a property named
	 * manageGroups, not isManageGroups. The same naming holds for every flag here.
	 */
	public boolean isManageGroups() {
		return manageGroups;
	}

	public void setManageGroups(boolean manageGroups) {
		this.manageGroups = manageGroups;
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

	public boolean isAccessLockedContent() {
		return accessLockedContent;
	}

	public void setAccessLockedContent(boolean accessLockedContent) {
		this.accessLockedContent = accessLockedContent;
	}

	public boolean isChangeProjectOptions() {
		return changeProjectOptions;
	}

	public void setChangeProjectOptions(boolean changeProjectOptions) {
		this.changeProjectOptions = changeProjectOptions;
	}

	public boolean isManageReferenceProject() {
		return manageReferenceProject;
	}

	public void setManageReferenceProject(boolean manageReferenceProject) {
		this.manageReferenceProject = manageReferenceProject;
	}

	public boolean isConfigureProjectStereotypes() {
		return configureProjectStereotypes;
	}

	public void setConfigureProjectStereotypes(boolean configureProjectStereotypes) {
		this.configureProjectStereotypes = configureProjectStereotypes;
	}

	public boolean isConfigureProjectManagementLookups() {
		return configureProjectManagementLookups;
	}

	public void setConfigureProjectManagementLookups(boolean configureProjectManagementLookups) {
		this.configureProjectManagementLookups = configureProjectManagementLookups;
	}

	public boolean isConfigureDefaultTaggedValues() {
		return configureDefaultTaggedValues;
	}

	public void setConfigureDefaultTaggedValues(boolean configureDefaultTaggedValues) {
		this.configureDefaultTaggedValues = configureDefaultTaggedValues;
	}

	public boolean isConfigureBusinessRuleKeywords() {
		return configureBusinessRuleKeywords;
	}

	public void setConfigureBusinessRuleKeywords(boolean configureBusinessRuleKeywords) {
		this.configureBusinessRuleKeywords = configureBusinessRuleKeywords;
	}

	public boolean isConfigureRequirements() {
		return configureRequirements;
	}

	public void setConfigureRequirements(boolean configureRequirements) {
		this.configureRequirements = configureRequirements;
	}

	public boolean isConfigureDesignPattern() {
		return configureDesignPattern;
	}

	public void setConfigureDesignPattern(boolean configureDesignPattern) {
		this.configureDesignPattern = configureDesignPattern;
	}

	public boolean isConfigureViewpoints() {
		return configureViewpoints;
	}

	public void setConfigureViewpoints(boolean configureViewpoints) {
		this.configureViewpoints = configureViewpoints;
	}

	public boolean isConfigureDocComposerElementTemplates() {
		return configureDocComposerElementTemplates;
	}

	public void setConfigureDocComposerElementTemplates(boolean configureDocComposerElementTemplates) {
		this.configureDocComposerElementTemplates = configureDocComposerElementTemplates;
	}

	public boolean isConfigureAutoMirrorModelElement() {
		return configureAutoMirrorModelElement;
	}

	public void setConfigureAutoMirrorModelElement(boolean configureAutoMirrorModelElement) {
		this.configureAutoMirrorModelElement = configureAutoMirrorModelElement;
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

	public void setConfigureTaskTag(boolean configureTaskTag) {
		this.configureTaskTag = configureTaskTag;
	}

	/**
	 * customProcessCanvas is grouped apart from the configure flags but works the same way: a
	 * plain stored boolean with no link to any of them.
	 */
	public boolean isCustomProcessCanvas() {
		return customProcessCanvas;
	}

	public void setCustomProcessCanvas(boolean customProcessCanvas) {
		this.customProcessCanvas = customProcessCanvas;
	}

	public boolean isTagCreate() {
		return tagCreate;
	}

	public void setTagCreate(boolean tagCreate) {
		this.tagCreate = tagCreate;
	}

	public boolean isBranchCreate() {
		return branchCreate;
	}

	public void setBranchCreate(boolean branchCreate) {
		this.branchCreate = branchCreate;
	}

	public boolean isBranchMerge() {
		return branchMerge;
	}

	public void setBranchMerge(boolean branchMerge) {
		this.branchMerge = branchMerge;
	}

	public boolean isBranchDelete() {
		return branchDelete;
	}

	/**
	 * Like every setter here it returns void, so calls cannot be chained and each flag is set in
	 * its own statement.
	 */
	public void setBranchDelete(boolean branchDelete) {
		this.branchDelete = branchDelete;
	}
}
