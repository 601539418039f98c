/*
 * Holds one user group's stored data: its identifiers, name and description, status flags, a long
 * run of boolean permission flags, and its links to users and to group-project records. Scalar
 * values move through plain getters and setters. The links live in two raw sets, which the
 * criteria classes name by the property names ORM_users and ORM_vPUserGroup_TWProject. Code works
 * with those sets through the public users and vPUserGroup_TWProject wrappers, which are built
 * over the same sets and whose callbacks update the other end of each link.
 * VPUserGroupDAO.createVPUserGroup stamps a new group with the current organization, and
 * VPUserGroupDAO.save writes it.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of users in an organization, with the rights that it gives its members and its
 * project memberships.
 */
public class VPUserGroup {

	/**
	 * Primary key, as passed to VPUserGroupDAO.loadVPUserGroupByORMID; it stays 0 until set,
	 * because an int field defaults to zero.
	 */
	private int Id;
	/**
	 * Owning organization. createVPUserGroup sets it to the current organization. The DAO load and
	 * both criteria classes compare against it, so a group of another organization is not returned
	 * by them.
	 */
	private int orgId;
	private int userGroupId;
	/**
	 * Key for VPUserGroupDAO.loadByTwId, which returns at most one group with this value from the
	 * current organization, since that query is capped at one row.
	 */
	private String TwId;
	private String Name;
	private String Description;
	/**
	 * Active and Deleted are plain booleans, so a freshly created group has both false until their
	 * setters are called.
	 */
	private boolean Active;
	private boolean Deleted;
	/**
	 * Boxed, unlike every other flag here, so it starts as null and can hold a third state;
	 * unboxing the result of getLdap() into a boolean throws NullPointerException while it is
	 * null.
	 */
	private Boolean ldap;
	/**
	 * Each permission flag from here to ManageProcessBlueprint is false until its setter runs, and
	 * each has a BooleanExpression of the same name in both criteria classes, so a rename must be
	 * made in all three places.
	 */
	private boolean ManageGroup;
	private boolean CreateUser;
	private boolean UpdateUser;
	private boolean CreateTWProject;
	private boolean UpdateTWProject;
	private boolean DeleteTWProject;
	private boolean AllowAccessLockedContent;
	private boolean ManageRefProject;
	private boolean ChangeProjectOptions;
	private boolean ConfigProjectStereotype;
	private boolean ConfigDefaultTaggedValues;
	private boolean ConfigRequirements;
	private boolean ProjectManagementLookups;
	private boolean BusinessRuleKeywords;
	private boolean ConfigViewpoints;
	private boolean ConfigDesignPattern;
	private boolean ChangeDocTemplate;
	private boolean AutoMirrorModel;
	private boolean ConfigUxStatus;
	private boolean CustomProcessCanvas;
	private boolean TwCreateTag;
	private boolean TwCreateBranch;
	private boolean TwMergeBranch;
	private boolean TwDeleteBranch;
	private boolean ManageTaskPoolStatus;
	private boolean ManageTaskTag;
	private boolean ManageJITWorkItems;
	private boolean ManagePlugins;
	private boolean ManageTemplateProjects;
	private boolean ManageProcessBlueprint;
	/**
	 * Backing set for the users link; the criteria classes refer to it by the string ORM_users, so
	 * that name must stay in step with the private accessors below.
	 */
	private Set<VPUser> ORM_users = new HashSet<VPUser>();
	/**
	 * Backing set for the group-project records, referred to by the criteria classes as
	 * ORM_vPUserGroup_TWProject.
	 */
	private Set<VPUserGroup_TWProject> ORM_vPUserGroup_TWProject = new HashSet<VPUserGroup_TWProject>();

	/**
	 * Wraps ORM_users and is given the getter as a method reference rather than the set itself.
	 * The second lambda puts this group into the user's own groups and the third takes it out, so
	 * both sides of the many-to-many link can be kept alike.
	 */
	public final VPUserSetCollection users = new VPUserSetCollection(
			this::getORM_users, u -> u.groups.add(this), u -> u.groups.remove(this));
	/**
	 * Wraps the group-project records. Its callbacks point a record's group at this group when the
	 * record is added, and set that group to null when it is removed, so a removed record no
	 * longer refers to this group.
	 */
	public final VPUserGroup_TWProjectSetCollection vPUserGroup_TWProject = new VPUserGroup_TWProjectSetCollection(
			this::getORM_vPUserGroup_TWProject, x -> x.setvPUserGroup(this), x -> x.setvPUserGroup(null));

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

	public int getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(int value) {
		this.userGroupId = value;
	}

	public String getTwId() {
		return TwId;
	}

	public void setTwId(String value) {
		this.TwId = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String value) {
		this.Name = value;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String value) {
		this.Description = value;
	}

	public boolean getActive() {
		return Active;
	}

	public void setActive(boolean value) {
		this.Active = value;
	}

	public boolean getDeleted() {
		return Deleted;
	}

	public void setDeleted(boolean value) {
		this.Deleted = value;
	}

	/**
	 * Can return null, unlike the other flag getters; see the ldap field.
	 */
	public Boolean getLdap() {
		return ldap;
	}

	public void setLdap(Boolean value) {
		this.ldap = value;
	}

	public boolean getManageGroup() {
		return ManageGroup;
	}

	public void setManageGroup(boolean value) {
		this.ManageGroup = value;
	}

	public boolean getCreateUser() {
		return CreateUser;
	}

	public void setCreateUser(boolean value) {
		this.CreateUser = value;
	}

	public boolean getUpdateUser() {
		return UpdateUser;
	}

	public void setUpdateUser(boolean value) {
		this.UpdateUser = value;
	}

	public boolean getCreateTWProject() {
		return CreateTWProject;
	}

	public void setCreateTWProject(boolean value) {
		this.CreateTWProject = value;
	}

	public boolean getUpdateTWProject() {
		return UpdateTWProject;
	}

	public void setUpdateTWProject(boolean value) {
		this.UpdateTWProject = value;
	}

	public boolean getDeleteTWProject() {
		return DeleteTWProject;
	}

	public void setDeleteTWProject(boolean value) {
		this.DeleteTWProject = value;
	}

	public boolean getAllowAccessLockedContent() {
		return AllowAccessLockedContent;
	}

	public void setAllowAccessLockedContent(boolean value) {
		this.AllowAccessLockedContent = value;
	}

	public boolean getManageRefProject() {
		return ManageRefProject;
	}

	public void setManageRefProject(boolean value) {
		this.ManageRefProject = value;
	}

	public boolean getChangeProjectOptions() {
		return ChangeProjectOptions;
	}

	public void setChangeProjectOptions(boolean value) {
		this.ChangeProjectOptions = value;
	}

	public boolean getConfigProjectStereotype() {
		return ConfigProjectStereotype;
	}

	public void setConfigProjectStereotype(boolean value) {
		this.ConfigProjectStereotype = value;
	}

	public boolean getConfigDefaultTaggedValues() {
		return ConfigDefaultTaggedValues;
	}

	public void setConfigDefaultTaggedValues(boolean value) {
		this.ConfigDefaultTaggedValues = value;
	}

	public boolean getConfigRequirements() {
		return ConfigRequirements;
	}

	public void setConfigRequirements(boolean value) {
		this.ConfigRequirements = value;
	}

	public boolean getProjectManagementLookups() {
		return ProjectManagementLookups;
	}

	public void setProjectManagementLookups(boolean value) {
		this.ProjectManagementLookups = value;
	}

	public boolean getBusinessRuleKeywords() {
		return BusinessRuleKeywords;
	}

	public void setBusinessRuleKeywords(boolean value) {
		this.BusinessRuleKeywords = value;
	}

	public boolean getConfigViewpoints() {
		return ConfigViewpoints;
	}

	public void setConfigViewpoints(boolean value) {
		this.ConfigViewpoints = value;
	}

	public boolean getConfigDesignPattern() {
		return ConfigDesignPattern;
	}

	public void setConfigDesignPattern(boolean value) {
		this.ConfigDesignPattern = value;
	}

	public boolean getChangeDocTemplate() {
		return ChangeDocTemplate;
	}

	public void setChangeDocTemplate(boolean value) {
		this.ChangeDocTemplate = value;
	}

	public boolean getAutoMirrorModel() {
		return AutoMirrorModel;
	}

	public void setAutoMirrorModel(boolean value) {
		this.AutoMirrorModel = value;
	}

	public boolean getConfigUxStatus() {
		return ConfigUxStatus;
	}

	public void setConfigUxStatus(boolean value) {
		this.ConfigUxStatus = value;
	}

	public boolean getCustomProcessCanvas() {
		return CustomProcessCanvas;
	}

	public void setCustomProcessCanvas(boolean value) {
		this.CustomProcessCanvas = value;
	}

	public boolean getTwCreateTag() {
		return TwCreateTag;
	}

	public void setTwCreateTag(boolean value) {
		this.TwCreateTag = value;
	}

	public boolean getTwCreateBranch() {
		return TwCreateBranch;
	}

	public void setTwCreateBranch(boolean value) {
		this.TwCreateBranch = value;
	}

	public boolean getTwMergeBranch() {
		return TwMergeBranch;
	}

	public void setTwMergeBranch(boolean value) {
		this.TwMergeBranch = value;
	}

	public boolean getTwDeleteBranch() {
		return TwDeleteBranch;
	}

	public void setTwDeleteBranch(boolean value) {
		this.TwDeleteBranch = value;
	}

	public boolean getManageTaskPoolStatus() {
		return ManageTaskPoolStatus;
	}

	public void setManageTaskPoolStatus(boolean value) {
		this.ManageTaskPoolStatus = value;
	}

	public boolean getManageTaskTag() {
		return ManageTaskTag;
	}

	public void setManageTaskTag(boolean value) {
		this.ManageTaskTag = value;
	}

	public boolean getManageJITWorkItems() {
		return ManageJITWorkItems;
	}

	public void setManageJITWorkItems(boolean value) {
		this.ManageJITWorkItems = value;
	}

	public boolean getManagePlugins() {
		return ManagePlugins;
	}

	public void setManagePlugins(boolean value) {
		this.ManagePlugins = value;
	}

	public boolean getManageTemplateProjects() {
		return ManageTemplateProjects;
	}

	public void setManageTemplateProjects(boolean value) {
		this.ManageTemplateProjects = value;
	}

	public boolean getManageProcessBlueprint() {
		return ManageProcessBlueprint;
	}

	public void setManageProcessBlueprint(boolean value) {
		this.ManageProcessBlueprint = value;
	}

	/**
	 * Private; in the code shown, the users wrapper, which holds this method reference, is how the
	 * set is reached from outside the class.
	 */
	private Set<VPUser> getORM_users() {
		return ORM_users;
	}

	/**
	 * Replacing the set here changes what getORM_users returns, and so what the users wrapper gets
	 * the next time it calls that getter.
	 */
	private void setORM_users(Set<VPUser> value) {
		this.ORM_users = value;
	}

	/**
	 * Private getter handed to the vPUserGroup_TWProject wrapper as its source of the backing set.
	 */
	private Set<VPUserGroup_TWProject> getORM_vPUserGroup_TWProject() {
		return ORM_vPUserGroup_TWProject;
	}

	/**
	 * Swapping the set here is seen by the vPUserGroup_TWProject wrapper the next time it calls
	 * the getter.
	 */
	private void setORM_vPUserGroup_TWProject(Set<VPUserGroup_TWProject> value) {
		this.ORM_vPUserGroup_TWProject = value;
	}
}
