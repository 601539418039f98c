/*
 * Holds one user row as a plain bean: identity and sign-in fields, a long list of right flags,
 * license strings, invitation and device data, and links to its role, LDAP setting and shared
 * info. Each of the four many-valued links sits in a private ORM_ set that only private accessors
 * reach. Each is exposed as a public collection field built over that set. The callbacks given to
 * each collection update the other side of the link, except those of watchedDiagram, which do
 * nothing.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * A member of an organization: sign-in data, licenses, rights and memberships. The person's
 * name and email are in info, which can be shared with other organizations' users.
 */
public class VPUser {

	private int Id;
	private int orgId;
	private String TwId;
	private String Password;
	private boolean IsVPTSPassword;
	private boolean TwActive;
	private boolean SystemUser;
	/**
	 * From AccessTeamwork on, each right is a primitive boolean that reads false until set;
	 * several share names with VPRole's flags, but nothing in this class reads them from vPRole,
	 * so a user's value and its role's value can differ.
	 */
	private boolean AccessTeamwork;
	private boolean AdminSystem;
	private boolean AdminRole;
	/**
	 * Starts with a lowercase letter, unlike its neighbours; its accessors are getManagerRole and
	 * setManagerRole.
	 */
	private boolean managerRole;
	private boolean PmViewer;
	private boolean CreateUser;
	private boolean UpdateUser;
	private boolean DeleteUser;
	private boolean CreateTWProject;
	private boolean UpdateTWProject;
	private boolean DeleteTWProject;
	private boolean AccessElaborview;
	private boolean EvActive;
	private boolean EvProjectOwner;
	private boolean EvReviewer;
	private boolean EvProjectOwnerEmailNotify;
	private boolean EvReviewerEmailNotify;
	private boolean EnableTaskNotify;
	private boolean DefaultAuthentication;
	/**
	 * Boxed, unlike DefaultAuthentication, so it can be null as well as true or false.
	 */
	private Boolean LdapAuthentication;
	private String LdapDN;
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
	 * The five license strings are held as given; this class neither parses nor checks them.
	 */
	private String license;
	private String onlineLicense;
	private String formsLicense;
	private String tabularLicense;
	private String infoartLicense;
	/**
	 * Kept as a String rather than a date type, so this class does no date handling on it.
	 */
	private String ClientEvalExpiryDate;
	private String inviteCode;
	/**
	 * An object, so it can be null; java.sql.Timestamp is mutable, and the getter hands out the
	 * stored instance itself.
	 */
	private Timestamp AcceptInviteAt;
	/**
	 * Boxed so it can be null; it stores an id, not a VPUser reference, so no user is loaded along
	 * with it.
	 */
	private Integer InvitedByVPUserId;
	private Integer saml2IdPId;
	private String matrixUserId;
	private String matrixPassword;
	private Long LastLoginAt;
	private String AndroidDeviceToken;
	private VPUserInfo info;
	/**
	 * The user side of VPRole.vPUser; that collection's callbacks call setvPRole with the role or
	 * with null.
	 */
	private VPRole vPRole;
	/**
	 * Read and set only through its accessors; nothing here ties it to LdapAuthentication or
	 * LdapDN.
	 */
	private TWLDAPSetting ldapSetting;
	/**
	 * The ORM_ sets start as empty HashSets, so a new user has empty links rather than null sets.
	 */
	private Set<VPUser_TWProject> ORM_vPUser_TWProject = new HashSet<VPUser_TWProject>();
	private Set<VPUserGroup> ORM_groups = new HashSet<VPUserGroup>();
	private Set<TWPublisherViewer> ORM_publisherViewers = new HashSet<TWPublisherViewer>();
	private Set<TWPublishDiagram> ORM_watchedDiagram = new HashSet<TWPublishDiagram>();

	/**
	 * Each collection here gets a method reference to its private getter, which returns whatever
	 * set the field holds at that moment, so a set put in through setORM_vPUser_TWProject is the
	 * one used; these callbacks point an entry's vPUser at this user or at null.
	 */
	public final VPUser_TWProjectSetCollection vPUser_TWProject = new VPUser_TWProjectSetCollection(
			this::getORM_vPUser_TWProject, x -> x.setvPUser(this), x -> x.setvPUser(null));
	/**
	 * Unlike the other links, the group side is itself a collection: the callbacks add this user
	 * to the group's users or remove it, rather than setting a field.
	 */
	public final VPUserGroupSetCollection groups = new VPUserGroupSetCollection(
			this::getORM_groups, g -> g.users.add(this), g -> g.users.remove(this));
	/**
	 * The callbacks set or clear the viewer's user field, as vPUser_TWProject's do for its
	 * entries.
	 */
	public final TWPublisherViewerSetCollection publisherViewers = new TWPublisherViewerSetCollection(
			this::getORM_publisherViewers, x -> x.setUser(this), x -> x.setUser(null));
	/** The published diagrams the user follows. */
	public final TWPublishDiagramSetCollection watchedDiagram = new TWPublishDiagramSetCollection(
			this::getORM_watchedDiagram, x -> {}, x -> {});

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		// getORMID follows whatever value is set here.
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public String getTwId() {
		return TwId;
	}

	public void setTwId(String value) {
		this.TwId = value;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String value) {
		this.Password = value;
	}

	public boolean getIsVPTSPassword() {
		return IsVPTSPassword;
	}

	public void setIsVPTSPassword(boolean value) {
		this.IsVPTSPassword = value;
	}

	public boolean getTwActive() {
		return TwActive;
	}

	public void setTwActive(boolean value) {
		this.TwActive = value;
	}

	public boolean getSystemUser() {
		return SystemUser;
	}

	public void setSystemUser(boolean value) {
		this.SystemUser = value;
	}

	public boolean getAccessTeamwork() {
		return AccessTeamwork;
	}

	public void setAccessTeamwork(boolean value) {
		this.AccessTeamwork = value;
	}

	public boolean getAdminSystem() {
		return AdminSystem;
	}

	public void setAdminSystem(boolean value) {
		this.AdminSystem = value;
	}

	public boolean getAdminRole() {
		return AdminRole;
	}

	public void setAdminRole(boolean value) {
		this.AdminRole = value;
	}

	public boolean getManagerRole() {
		return managerRole;
	}

	public void setManagerRole(boolean value) {
		this.managerRole = value;
	}

	public boolean getPmViewer() {
		return PmViewer;
	}

	public void setPmViewer(boolean value) {
		this.PmViewer = value;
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

	public boolean getDeleteUser() {
		return DeleteUser;
	}

	public void setDeleteUser(boolean value) {
		this.DeleteUser = value;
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

	public boolean getAccessElaborview() {
		return AccessElaborview;
	}

	public void setAccessElaborview(boolean value) {
		this.AccessElaborview = value;
	}

	public boolean getEvActive() {
		return EvActive;
	}

	public void setEvActive(boolean value) {
		this.EvActive = value;
	}

	public boolean getEvProjectOwner() {
		return EvProjectOwner;
	}

	public void setEvProjectOwner(boolean value) {
		this.EvProjectOwner = value;
	}

	public boolean getEvReviewer() {
		return EvReviewer;
	}

	public void setEvReviewer(boolean value) {
		this.EvReviewer = value;
	}

	public boolean getEvProjectOwnerEmailNotify() {
		return EvProjectOwnerEmailNotify;
	}

	public void setEvProjectOwnerEmailNotify(boolean value) {
		this.EvProjectOwnerEmailNotify = value;
	}

	public boolean getEvReviewerEmailNotify() {
		return EvReviewerEmailNotify;
	}

	public void setEvReviewerEmailNotify(boolean value) {
		this.EvReviewerEmailNotify = value;
	}

	public boolean getEnableTaskNotify() {
		return EnableTaskNotify;
	}

	public void setEnableTaskNotify(boolean value) {
		this.EnableTaskNotify = value;
	}

	public boolean getDefaultAuthentication() {
		return DefaultAuthentication;
	}

	public void setDefaultAuthentication(boolean value) {
		this.DefaultAuthentication = value;
	}

	/**
	 * May return null; using it directly in a boolean test unboxes it and throws
	 * NullPointerException.
	 */
	public Boolean getLdapAuthentication() {
		return LdapAuthentication;
	}

	/**
	 * Passing null leaves the flag unset, which is distinct from false.
	 */
	public void setLdapAuthentication(Boolean value) {
		this.LdapAuthentication = value;
	}

	public String getLdapDN() {
		return LdapDN;
	}

	public void setLdapDN(String value) {
		this.LdapDN = value;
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

	public String getLicense() {
		return license;
	}

	public void setLicense(String value) {
		this.license = value;
	}

	public String getOnlineLicense() {
		return onlineLicense;
	}

	public void setOnlineLicense(String value) {
		this.onlineLicense = value;
	}

	public String getFormsLicense() {
		return formsLicense;
	}

	public void setFormsLicense(String value) {
		this.formsLicense = value;
	}

	public String getTabularLicense() {
		return tabularLicense;
	}

	public void setTabularLicense(String value) {
		this.tabularLicense = value;
	}

	public String getInfoartLicense() {
		return infoartLicense;
	}

	public void setInfoartLicense(String value) {
		this.infoartLicense = value;
	}

	public String getClientEvalExpiryDate() {
		return ClientEvalExpiryDate;
	}

	public void setClientEvalExpiryDate(String value) {
		this.ClientEvalExpiryDate = value;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String value) {
		this.inviteCode = value;
	}

	public Timestamp getAcceptInviteAt() {
		return AcceptInviteAt;
	}

	/**
	 * Stores the caller's Timestamp object itself, so a later change to that object also changes
	 * this user's value.
	 */
	public void setAcceptInviteAt(Timestamp value) {
		this.AcceptInviteAt = value;
	}

	public Integer getInvitedByVPUserId() {
		return InvitedByVPUserId;
	}

	public void setInvitedByVPUserId(Integer value) {
		this.InvitedByVPUserId = value;
	}

	/**
	 * Boxed, so null is a possible result.
	 */
	public Integer getSaml2IdPId() {
		return saml2IdPId;
	}

	public void setSaml2IdPId(Integer value) {
		this.saml2IdPId = value;
	}

	public String getMatrixUserId() {
		return matrixUserId;
	}

	public void setMatrixUserId(String value) {
		this.matrixUserId = value;
	}

	public String getMatrixPassword() {
		return matrixPassword;
	}

	public void setMatrixPassword(String value) {
		this.matrixPassword = value;
	}

	/** Milliseconds since 1970, or null before the first sign-in. */
	public Long getLastLoginAt() {
		return LastLoginAt;
	}

	public void setLastLoginAt(Long value) {
		this.LastLoginAt = value;
	}

	public String getAndroidDeviceToken() {
		return AndroidDeviceToken;
	}

	public void setAndroidDeviceToken(String value) {
		this.AndroidDeviceToken = value;
	}

	/**
	 * Returns the stored object itself, so a change made through it is seen by every VPUser that
	 * holds the same VPUserInfo.
	 */
	public VPUserInfo getInfo() {
		return info;
	}

	public void setInfo(VPUserInfo value) {
		// Replaces the reference only; the previous VPUserInfo, and any other users that share it,
		// are left as they are.
		this.info = value;
	}

	public VPRole getvPRole() {
		return vPRole;
	}

	/**
	 * Sets only this side; the role's ORM_vPUser set is left as it is.
	 */
	public void setvPRole(VPRole value) {
		this.vPRole = value;
	}

	public TWLDAPSetting getLdapSetting() {
		return ldapSetting;
	}

	public void setLdapSetting(TWLDAPSetting value) {
		this.ldapSetting = value;
	}

	/**
	 * These getters feed the public collection fields; no public method in this class returns a
	 * raw ORM_ set.
	 */
	private Set<VPUser_TWProject> getORM_vPUser_TWProject() {
		return ORM_vPUser_TWProject;
	}

	private void setORM_vPUser_TWProject(Set<VPUser_TWProject> value) {
		this.ORM_vPUser_TWProject = value;
	}

	private Set<VPUserGroup> getORM_groups() {
		return ORM_groups;
	}

	/**
	 * A plain assignment: the users collections of the groups in the old or the new set are not
	 * touched.
	 */
	private void setORM_groups(Set<VPUserGroup> value) {
		this.ORM_groups = value;
	}

	private Set<TWPublisherViewer> getORM_publisherViewers() {
		return ORM_publisherViewers;
	}

	private void setORM_publisherViewers(Set<TWPublisherViewer> value) {
		this.ORM_publisherViewers = value;
	}

	private Set<TWPublishDiagram> getORM_watchedDiagram() {
		return ORM_watchedDiagram;
	}

	/**
	 * A plain assignment: the diagrams in the new set are not touched, which matches the no-op
	 * callbacks of watchedDiagram.
	 */
	private void setORM_watchedDiagram(Set<TWPublishDiagram> value) {
		this.ORM_watchedDiagram = value;
	}

	/** The id that the ORM runtime knows this object by, the same as getId(). */
	public int getORMID() {
		return getId();
	}
}
