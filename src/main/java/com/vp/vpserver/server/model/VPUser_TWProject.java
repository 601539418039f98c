/*
 * Plain entity for one user's membership of a project or branch. It holds a primitive
 * UpdateProject flag, an int LatestCheckoutVersion, twenty nullable Boolean rights and the user,
 * project and branch references, each reached through a plain getter and setter.
 * VPUser_TWProjectCriteria queries these properties by name.
 * VPUser_TWProjectDAO.deleteAndDissociate reads the three references to take the membership out of
 * each related object's collection.
 */
package com.vp.vpserver.server.model;

/**
 * A user's membership of a project (or of one of its branches), with the rights that it
 * overrides there; a null right is not granted.
 */
public class VPUser_TWProject {

	private int Id;
	/**
	 * A primitive, unlike the Boolean rights below, so it always holds true or false and starts as
	 * false.
	 */
	private boolean UpdateProject;
	/**
	 * Boxed Boolean, so it can hold null as well as true and false; the same holds for every right
	 * declared below.
	 */
	private Boolean ManageMember;
	/**
	 * A plain int that starts at 0; its setter stores any value, including negative ones, without
	 * checking.
	 */
	private int LatestCheckoutVersion;
	private Boolean AllowAccessLockedContent;
	private Boolean ManageReferenceProject;
	private Boolean ChangeProjectOptions;
	private Boolean ConfigProjectStereotype;
	private Boolean ConfigDefaultTaggedValues;
	private Boolean ConfigRequirements;
	private Boolean ProjectManagementLookups;
	private Boolean BusinessRuleKeywords;
	private Boolean ConfigViewpoints;
	private Boolean ConfigDesignPattern;
	private Boolean ChangeDocTemplate;
	private Boolean AutoMirrorModel;
	private Boolean CustomProcessCanvas;
	private Boolean TwCreateTag;
	private Boolean TwCreateBranch;
	private Boolean TwMergeBranch;
	private Boolean TwDeleteBranch;
	private Boolean AllowPostTaskComment;
	/**
	 * The property names vPUser, tWProject and tWBranch, with their lowercase first letters, are
	 * the strings VPUser_TWProjectCriteria uses, so renaming a field means changing those strings
	 * too.
	 */
	private VPUser vPUser;
	private TWProject tWProject;
	/**
	 * May be null; deleteAndDissociate checks for that and skips the branch.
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

	public Boolean getManageMember() {
		return ManageMember;
	}

	/**
	 * Accepts null, which stores the right as unset rather than as false.
	 */
	public void setManageMember(Boolean value) {
		this.ManageMember = value;
	}

	public int getLatestCheckoutVersion() {
		return LatestCheckoutVersion;
	}

	/**
	 * No bounds check is done, so the caller must supply a valid version number.
	 */
	public void setLatestCheckoutVersion(int value) {
		this.LatestCheckoutVersion = value;
	}

	public Boolean getAllowAccessLockedContent() {
		return AllowAccessLockedContent;
	}

	public void setAllowAccessLockedContent(Boolean value) {
		this.AllowAccessLockedContent = value;
	}

	public Boolean getManageReferenceProject() {
		return ManageReferenceProject;
	}

	public void setManageReferenceProject(Boolean value) {
		this.ManageReferenceProject = value;
	}

	public Boolean getChangeProjectOptions() {
		return ChangeProjectOptions;
	}

	public void setChangeProjectOptions(Boolean value) {
		this.ChangeProjectOptions = value;
	}

	public Boolean getConfigProjectStereotype() {
		return ConfigProjectStereotype;
	}

	public void setConfigProjectStereotype(Boolean value) {
		this.ConfigProjectStereotype = value;
	}

	public Boolean getConfigDefaultTaggedValues() {
		return ConfigDefaultTaggedValues;
	}

	public void setConfigDefaultTaggedValues(Boolean value) {
		this.ConfigDefaultTaggedValues = value;
	}

	public Boolean getConfigRequirements() {
		return ConfigRequirements;
	}

	public void setConfigRequirements(Boolean value) {
		this.ConfigRequirements = value;
	}

	public Boolean getProjectManagementLookups() {
		return ProjectManagementLookups;
	}

	public void setProjectManagementLookups(Boolean value) {
		this.ProjectManagementLookups = value;
	}

	public Boolean getBusinessRuleKeywords() {
		return BusinessRuleKeywords;
	}

	public void setBusinessRuleKeywords(Boolean value) {
		this.BusinessRuleKeywords = value;
	}

	public Boolean getConfigViewpoints() {
		return ConfigViewpoints;
	}

	public void setConfigViewpoints(Boolean value) {
		this.ConfigViewpoints = value;
	}

	public Boolean getConfigDesignPattern() {
		return ConfigDesignPattern;
	}

	public void setConfigDesignPattern(Boolean value) {
		this.ConfigDesignPattern = value;
	}

	public Boolean getChangeDocTemplate() {
		return ChangeDocTemplate;
	}

	public void setChangeDocTemplate(Boolean value) {
		this.ChangeDocTemplate = value;
	}

	public Boolean getAutoMirrorModel() {
		return AutoMirrorModel;
	}

	public void setAutoMirrorModel(Boolean value) {
		this.AutoMirrorModel = value;
	}

	public Boolean getCustomProcessCanvas() {
		return CustomProcessCanvas;
	}

	public void setCustomProcessCanvas(Boolean value) {
		this.CustomProcessCanvas = value;
	}

	public Boolean getTwCreateTag() {
		return TwCreateTag;
	}

	public void setTwCreateTag(Boolean value) {
		this.TwCreateTag = value;
	}

	public Boolean getTwCreateBranch() {
		return TwCreateBranch;
	}

	public void setTwCreateBranch(Boolean value) {
		this.TwCreateBranch = value;
	}

	public Boolean getTwMergeBranch() {
		return TwMergeBranch;
	}

	public void setTwMergeBranch(Boolean value) {
		this.TwMergeBranch = value;
	}

	public Boolean getTwDeleteBranch() {
		return TwDeleteBranch;
	}

	public void setTwDeleteBranch(Boolean value) {
		this.TwDeleteBranch = value;
	}

	public Boolean getAllowPostTaskComment() {
		return AllowPostTaskComment;
	}

	public void setAllowPostTaskComment(Boolean value) {
		this.AllowPostTaskComment = value;
	}

	public VPUser getvPUser() {
		return vPUser;
	}

	public void setvPUser(VPUser value) {
		this.vPUser = value;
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
