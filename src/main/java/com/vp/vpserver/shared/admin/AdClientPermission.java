/*
 * Holds eighteen independent boolean flags, each with a plain getter and setter and no logic
 * between them, so a permission set is read and written one flag at a time.
 */
package com.vp.vpserver.shared.admin;

/**
 * The permissions a member has in the desktop client on a project: locked content, project options,
 * reference projects, the project configurations, tags and branches, and posting comments on tasks.
 * Sent and received as JSON by the admin REST resources.
 */
public class AdClientPermission {

	/**
	 * Primitive fields start false, so a new object, or one read from JSON that omits a flag,
	 * denies that permission rather than leaving it unknown.
	 */
	private boolean accessLockedContent;
	private boolean changeProjectOptions;
	private boolean manageReferenceProject;
	/**
	 * This flag and the eight below it, through configureAutoMirrorModelElement, make up the
	 * project-configuration permissions; each stands alone, so granting one grants no other.
	 */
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
	 * Stands outside the configure group but is stored and sent the same way.
	 */
	private boolean customProcessCanvas;
	/**
	 * The four tag and branch flags are separate, so a member can, for example, create branches
	 * while merge and delete stay false.
	 */
	private boolean tagCreate;
	private boolean branchCreate;
	private boolean branchMerge;
	private boolean branchDelete;
	private boolean tasifierPostComment;

	/**
	 * Boolean getters use the is prefix, which bean-style JSON mapping reads as property
	 * accessLockedContent, the field's own name.
	 */
	public boolean isAccessLockedContent() {
		return accessLockedContent;
	}

	/**
	 * Each setter only stores its value; none checks or changes another flag.
	 */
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

	/**
	 * The longest property name; its JSON key still matches the field,
	 * configureDocComposerElementTemplates, since the getter follows the is plus capitalized field
	 * pattern.
	 */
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

	public boolean isCustomProcessCanvas() {
		return customProcessCanvas;
	}

	public void setCustomProcessCanvas(boolean customProcessCanvas) {
		this.customProcessCanvas = customProcessCanvas;
	}

	/**
	 * tagCreate covers tags only; the branch flags below do not affect it.
	 */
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

	public void setBranchDelete(boolean branchDelete) {
		this.branchDelete = branchDelete;
	}

	/**
	 * Getter for the last flag; like every getter here it returns the stored value unchanged,
	 * false when never set.
	 */
	public boolean isTasifierPostComment() {
		return tasifierPostComment;
	}

	/**
	 * Setting true here grants only comment posting; nothing else in the object follows from it.
	 */
	public void setTasifierPostComment(boolean tasifierPostComment) {
		this.tasifierPostComment = tasifierPostComment;
	}
}
