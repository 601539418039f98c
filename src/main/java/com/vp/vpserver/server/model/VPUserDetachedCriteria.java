/*
 * Records a VPUser criteria query without a session, so it can be prepared once and run later
 * against whichever session a caller has. Both constructors tie the same property expressions to
 * the wrapped DetachedCriteria and add the orgId restriction. The no-argument constructor starts a
 * fresh root on VPUser, and the other wraps a DetachedCriteria it is given. Restrictions build up
 * through the fields, the create…Criteria methods add joined child criteria, and only uniqueVPUser
 * or listVPUser attach the whole set to a session and execute it.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Built without a session and bound to one only in uniqueVPUser or listVPUser.
 * Limited to the organization that is current when it is built.
 */
public class VPUserDetachedCriteria extends AbstractORMDetachedCriteria {

	/**
	 * Each field is bound to getDetachedCriteria() rather than to a session. Restrictions set on a
	 * field are recorded and take effect only when the query is made executable.
	 */
	public final IntegerExpression Id;
	/**
	 * Both constructors restrict this to the current organization id as read at construction. An
	 * object built for one organization and run later for another still returns the first
	 * organization's users.
	 */
	public final IntegerExpression orgId;
	public final StringExpression TwId;
	public final StringExpression Password;
	public final BooleanExpression IsVPTSPassword;
	public final BooleanExpression TwActive;
	public final BooleanExpression SystemUser;
	public final BooleanExpression AccessTeamwork;
	public final BooleanExpression AdminSystem;
	public final BooleanExpression AdminRole;
	public final BooleanExpression managerRole;
	public final BooleanExpression PmViewer;
	public final BooleanExpression CreateUser;
	public final BooleanExpression UpdateUser;
	public final BooleanExpression DeleteUser;
	public final BooleanExpression CreateTWProject;
	public final BooleanExpression UpdateTWProject;
	public final BooleanExpression DeleteTWProject;
	public final BooleanExpression AccessElaborview;
	public final BooleanExpression EvActive;
	public final BooleanExpression EvProjectOwner;
	public final BooleanExpression EvReviewer;
	public final BooleanExpression EvProjectOwnerEmailNotify;
	public final BooleanExpression EvReviewerEmailNotify;
	public final BooleanExpression EnableTaskNotify;
	public final BooleanExpression DefaultAuthentication;
	public final BooleanExpression LdapAuthentication;
	public final StringExpression LdapDN;
	public final BooleanExpression AllowAccessLockedContent;
	public final BooleanExpression ManageRefProject;
	public final BooleanExpression ChangeProjectOptions;
	public final BooleanExpression ConfigProjectStereotype;
	public final BooleanExpression ConfigDefaultTaggedValues;
	public final BooleanExpression ConfigRequirements;
	public final BooleanExpression ProjectManagementLookups;
	public final BooleanExpression BusinessRuleKeywords;
	public final BooleanExpression ConfigViewpoints;
	public final BooleanExpression ConfigDesignPattern;
	public final BooleanExpression ChangeDocTemplate;
	public final BooleanExpression AutoMirrorModel;
	public final BooleanExpression ConfigUxStatus;
	public final BooleanExpression CustomProcessCanvas;
	public final BooleanExpression TwCreateTag;
	public final BooleanExpression TwCreateBranch;
	public final BooleanExpression TwMergeBranch;
	public final BooleanExpression TwDeleteBranch;
	public final BooleanExpression ManageTaskPoolStatus;
	public final BooleanExpression ManageTaskTag;
	public final BooleanExpression ManageJITWorkItems;
	public final BooleanExpression ManagePlugins;
	public final BooleanExpression ManageTemplateProjects;
	public final BooleanExpression ManageProcessBlueprint;
	public final StringExpression license;
	public final StringExpression onlineLicense;
	public final StringExpression formsLicense;
	public final StringExpression tabularLicense;
	public final StringExpression infoartLicense;
	public final StringExpression ClientEvalExpiryDate;
	public final StringExpression inviteCode;
	/**
	 * Takes timestamp values, while LastLoginAt below is a long, so the two need different value
	 * types for range tests.
	 */
	public final TimestampExpression AcceptInviteAt;
	/**
	 * A plain integer column tested by value. There is no association or join behind it, unlike
	 * vPRoleId and vPRole.
	 */
	public final IntegerExpression InvitedByVPUserId;
	public final IntegerExpression saml2IdPId;
	public final StringExpression matrixUserId;
	public final StringExpression matrixPassword;
	public final LongExpression LastLoginAt;
	public final StringExpression AndroidDeviceToken;
	/**
	 * infoId compares the foreign key through the path info.Id. info itself tests the association
	 * as a whole, and conditions on info's other properties go through createInfoCriteria.
	 */
	public final IntegerExpression infoId;
	public final AssociationExpression info;
	public final IntegerExpression vPRoleId;
	public final AssociationExpression vPRole;
	public final IntegerExpression ldapSettingId;
	public final AssociationExpression ldapSetting;
	/**
	 * Collection expressions use the ORM_-prefixed mapped collection names, which must match the
	 * names the create…Criteria methods join on.
	 */
	public final CollectionExpression vPUser_TWProject;
	public final CollectionExpression groups;
	public final CollectionExpression publisherViewers;
	public final CollectionExpression watchedDiagram;

	/**
	 * The superclass builds a new DetachedCriteria rooted at VPUser and is also given
	 * VPUserCriteria.class alongside it. Every expression below must be created after this call,
	 * because each one reads getDetachedCriteria().
	 */
	public VPUserDetachedCriteria() {
		super(VPUser.class, VPUserCriteria.class);
		// The fields are final, so each constructor must assign every one. The compiler catches a
		// missing assignment but not a path string that differs between the two constructors, so
		// both lists must be edited together.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// Added before any caller can add a restriction, so every query from this object carries
		// the organization filter.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		Password = new StringExpression("Password", this.getDetachedCriteria());
		IsVPTSPassword = new BooleanExpression("IsVPTSPassword", this.getDetachedCriteria());
		TwActive = new BooleanExpression("TwActive", this.getDetachedCriteria());
		SystemUser = new BooleanExpression("SystemUser", this.getDetachedCriteria());
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this.getDetachedCriteria());
		AdminSystem = new BooleanExpression("AdminSystem", this.getDetachedCriteria());
		AdminRole = new BooleanExpression("AdminRole", this.getDetachedCriteria());
		managerRole = new BooleanExpression("managerRole", this.getDetachedCriteria());
		PmViewer = new BooleanExpression("PmViewer", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		DeleteUser = new BooleanExpression("DeleteUser", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
		AccessElaborview = new BooleanExpression("AccessElaborview", this.getDetachedCriteria());
		EvActive = new BooleanExpression("EvActive", this.getDetachedCriteria());
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this.getDetachedCriteria());
		EvReviewer = new BooleanExpression("EvReviewer", this.getDetachedCriteria());
		EvProjectOwnerEmailNotify = new BooleanExpression("EvProjectOwnerEmailNotify", this.getDetachedCriteria());
		EvReviewerEmailNotify = new BooleanExpression("EvReviewerEmailNotify", this.getDetachedCriteria());
		EnableTaskNotify = new BooleanExpression("EnableTaskNotify", this.getDetachedCriteria());
		DefaultAuthentication = new BooleanExpression("DefaultAuthentication", this.getDetachedCriteria());
		LdapAuthentication = new BooleanExpression("LdapAuthentication", this.getDetachedCriteria());
		LdapDN = new StringExpression("LdapDN", this.getDetachedCriteria());
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this.getDetachedCriteria());
		ManageRefProject = new BooleanExpression("ManageRefProject", this.getDetachedCriteria());
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this.getDetachedCriteria());
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this.getDetachedCriteria());
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this.getDetachedCriteria());
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this.getDetachedCriteria());
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this.getDetachedCriteria());
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this.getDetachedCriteria());
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this.getDetachedCriteria());
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this.getDetachedCriteria());
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this.getDetachedCriteria());
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this.getDetachedCriteria());
		ConfigUxStatus = new BooleanExpression("ConfigUxStatus", this.getDetachedCriteria());
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this.getDetachedCriteria());
		TwCreateTag = new BooleanExpression("TwCreateTag", this.getDetachedCriteria());
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this.getDetachedCriteria());
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this.getDetachedCriteria());
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this.getDetachedCriteria());
		ManageTaskPoolStatus = new BooleanExpression("ManageTaskPoolStatus", this.getDetachedCriteria());
		ManageTaskTag = new BooleanExpression("ManageTaskTag", this.getDetachedCriteria());
		ManageJITWorkItems = new BooleanExpression("ManageJITWorkItems", this.getDetachedCriteria());
		ManagePlugins = new BooleanExpression("ManagePlugins", this.getDetachedCriteria());
		ManageTemplateProjects = new BooleanExpression("ManageTemplateProjects", this.getDetachedCriteria());
		ManageProcessBlueprint = new BooleanExpression("ManageProcessBlueprint", this.getDetachedCriteria());
		license = new StringExpression("license", this.getDetachedCriteria());
		onlineLicense = new StringExpression("onlineLicense", this.getDetachedCriteria());
		formsLicense = new StringExpression("formsLicense", this.getDetachedCriteria());
		tabularLicense = new StringExpression("tabularLicense", this.getDetachedCriteria());
		infoartLicense = new StringExpression("infoartLicense", this.getDetachedCriteria());
		ClientEvalExpiryDate = new StringExpression("ClientEvalExpiryDate", this.getDetachedCriteria());
		inviteCode = new StringExpression("inviteCode", this.getDetachedCriteria());
		AcceptInviteAt = new TimestampExpression("AcceptInviteAt", this.getDetachedCriteria());
		InvitedByVPUserId = new IntegerExpression("InvitedByVPUserId", this.getDetachedCriteria());
		saml2IdPId = new IntegerExpression("saml2IdPId", this.getDetachedCriteria());
		matrixUserId = new StringExpression("matrixUserId", this.getDetachedCriteria());
		matrixPassword = new StringExpression("matrixPassword", this.getDetachedCriteria());
		LastLoginAt = new LongExpression("LastLoginAt", this.getDetachedCriteria());
		AndroidDeviceToken = new StringExpression("AndroidDeviceToken", this.getDetachedCriteria());
		// The dotted path reaches the associated row's identifier, so no join is opened for it.
		// This differs from createInfoCriteria, which joins.
		infoId = new IntegerExpression("info.Id", this.getDetachedCriteria());
		info = new AssociationExpression("info", this.getDetachedCriteria());
		vPRoleId = new IntegerExpression("vPRole.Id", this.getDetachedCriteria());
		vPRole = new AssociationExpression("vPRole", this.getDetachedCriteria());
		ldapSettingId = new IntegerExpression("ldapSetting.Id", this.getDetachedCriteria());
		ldapSetting = new AssociationExpression("ldapSetting", this.getDetachedCriteria());
		// The ORM_ prefix is part of the mapped collection property name, and a path without it
		// would not resolve when the query runs.
		vPUser_TWProject = new CollectionExpression("ORM_vPUser_TWProject", this.getDetachedCriteria());
		groups = new CollectionExpression("ORM_groups", this.getDetachedCriteria());
		publisherViewers = new CollectionExpression("ORM_publisherViewers", this.getDetachedCriteria());
		watchedDiagram = new CollectionExpression("ORM_watchedDiagram", this.getDetachedCriteria());
	}

	/**
	 * Wraps a DetachedCriteria supplied by the caller, such as a child criteria from another
	 * entity's join. Restrictions already on it stay, the expressions below add to it, and the
	 * organization filter is added on top.
	 */
	public VPUserDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, VPUserCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// Needed again here because this constructor does not pass through the no-argument one.
		// The id is the one current when this wrapper is built, which may differ from when the
		// passed criteria was built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		Password = new StringExpression("Password", this.getDetachedCriteria());
		IsVPTSPassword = new BooleanExpression("IsVPTSPassword", this.getDetachedCriteria());
		TwActive = new BooleanExpression("TwActive", this.getDetachedCriteria());
		SystemUser = new BooleanExpression("SystemUser", this.getDetachedCriteria());
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this.getDetachedCriteria());
		AdminSystem = new BooleanExpression("AdminSystem", this.getDetachedCriteria());
		AdminRole = new BooleanExpression("AdminRole", this.getDetachedCriteria());
		managerRole = new BooleanExpression("managerRole", this.getDetachedCriteria());
		PmViewer = new BooleanExpression("PmViewer", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		DeleteUser = new BooleanExpression("DeleteUser", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
		AccessElaborview = new BooleanExpression("AccessElaborview", this.getDetachedCriteria());
		EvActive = new BooleanExpression("EvActive", this.getDetachedCriteria());
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this.getDetachedCriteria());
		EvReviewer = new BooleanExpression("EvReviewer", this.getDetachedCriteria());
		EvProjectOwnerEmailNotify = new BooleanExpression("EvProjectOwnerEmailNotify", this.getDetachedCriteria());
		EvReviewerEmailNotify = new BooleanExpression("EvReviewerEmailNotify", this.getDetachedCriteria());
		EnableTaskNotify = new BooleanExpression("EnableTaskNotify", this.getDetachedCriteria());
		DefaultAuthentication = new BooleanExpression("DefaultAuthentication", this.getDetachedCriteria());
		LdapAuthentication = new BooleanExpression("LdapAuthentication", this.getDetachedCriteria());
		LdapDN = new StringExpression("LdapDN", this.getDetachedCriteria());
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this.getDetachedCriteria());
		ManageRefProject = new BooleanExpression("ManageRefProject", this.getDetachedCriteria());
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this.getDetachedCriteria());
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this.getDetachedCriteria());
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this.getDetachedCriteria());
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this.getDetachedCriteria());
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this.getDetachedCriteria());
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this.getDetachedCriteria());
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this.getDetachedCriteria());
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this.getDetachedCriteria());
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this.getDetachedCriteria());
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this.getDetachedCriteria());
		ConfigUxStatus = new BooleanExpression("ConfigUxStatus", this.getDetachedCriteria());
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this.getDetachedCriteria());
		TwCreateTag = new BooleanExpression("TwCreateTag", this.getDetachedCriteria());
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this.getDetachedCriteria());
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this.getDetachedCriteria());
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this.getDetachedCriteria());
		ManageTaskPoolStatus = new BooleanExpression("ManageTaskPoolStatus", this.getDetachedCriteria());
		ManageTaskTag = new BooleanExpression("ManageTaskTag", this.getDetachedCriteria());
		ManageJITWorkItems = new BooleanExpression("ManageJITWorkItems", this.getDetachedCriteria());
		ManagePlugins = new BooleanExpression("ManagePlugins", this.getDetachedCriteria());
		ManageTemplateProjects = new BooleanExpression("ManageTemplateProjects", this.getDetachedCriteria());
		ManageProcessBlueprint = new BooleanExpression("ManageProcessBlueprint", this.getDetachedCriteria());
		license = new StringExpression("license", this.getDetachedCriteria());
		onlineLicense = new StringExpression("onlineLicense", this.getDetachedCriteria());
		formsLicense = new StringExpression("formsLicense", this.getDetachedCriteria());
		tabularLicense = new StringExpression("tabularLicense", this.getDetachedCriteria());
		infoartLicense = new StringExpression("infoartLicense", this.getDetachedCriteria());
		ClientEvalExpiryDate = new StringExpression("ClientEvalExpiryDate", this.getDetachedCriteria());
		inviteCode = new StringExpression("inviteCode", this.getDetachedCriteria());
		AcceptInviteAt = new TimestampExpression("AcceptInviteAt", this.getDetachedCriteria());
		InvitedByVPUserId = new IntegerExpression("InvitedByVPUserId", this.getDetachedCriteria());
		saml2IdPId = new IntegerExpression("saml2IdPId", this.getDetachedCriteria());
		matrixUserId = new StringExpression("matrixUserId", this.getDetachedCriteria());
		matrixPassword = new StringExpression("matrixPassword", this.getDetachedCriteria());
		LastLoginAt = new LongExpression("LastLoginAt", this.getDetachedCriteria());
		AndroidDeviceToken = new StringExpression("AndroidDeviceToken", this.getDetachedCriteria());
		// Same identifier path as in the other constructor. The strings in both constructors must
		// stay identical for a field to mean the same thing either way the object is built.
		infoId = new IntegerExpression("info.Id", this.getDetachedCriteria());
		info = new AssociationExpression("info", this.getDetachedCriteria());
		vPRoleId = new IntegerExpression("vPRole.Id", this.getDetachedCriteria());
		vPRole = new AssociationExpression("vPRole", this.getDetachedCriteria());
		ldapSettingId = new IntegerExpression("ldapSetting.Id", this.getDetachedCriteria());
		ldapSetting = new AssociationExpression("ldapSetting", this.getDetachedCriteria());
		// Collection path names are repeated from the other constructor. A change to a mapped
		// collection name must be made in both places and in the matching create…Criteria method.
		vPUser_TWProject = new CollectionExpression("ORM_vPUser_TWProject", this.getDetachedCriteria());
		groups = new CollectionExpression("ORM_groups", this.getDetachedCriteria());
		publisherViewers = new CollectionExpression("ORM_publisherViewers", this.getDetachedCriteria());
		watchedDiagram = new CollectionExpression("ORM_watchedDiagram", this.getDetachedCriteria());
	}

	/**
	 * createCriteria opens a child detached criteria joined on info. Restrictions on the returned
	 * object filter which VPUser rows this root returns once it is executed, and users without
	 * info are excluded by the join.
	 */
	public VPUserInfoDetachedCriteria createInfoCriteria() {
		return new VPUserInfoDetachedCriteria(createCriteria("info"));
	}

	/**
	 * Joins the project collection, so a user matches once for each matching element. The list can
	 * therefore hold the same user several times.
	 */
	public VPUser_TWProjectDetachedCriteria createVPUser_TWProjectCriteria() {
		return new VPUser_TWProjectDetachedCriteria(createCriteria("ORM_vPUser_TWProject"));
	}

	/**
	 * Same duplication rule as the project join: a user in two matching groups is returned twice.
	 */
	public VPUserGroupDetachedCriteria createGroupsCriteria() {
		return new VPUserGroupDetachedCriteria(createCriteria("ORM_groups"));
	}

	/**
	 * Each call makes a new executable criteria bound to the given session, so one detached object
	 * can be run in several sessions. Result objects belong to that session. uniqueResult gives
	 * null when nothing matches and throws when more than one row does.
	 */
	public VPUser uniqueVPUser(PersistentSession session) {
		return (VPUser) super.createExecutableCriteria(session).uniqueResult();
	}

	public VPUser[] listVPUser(PersistentSession session) {
		// Executes on the given session at this point. The organization restriction recorded at
		// construction is included, and the list is empty, not null, when nothing matches.
		java.util.List list = super.createExecutableCriteria(session).list();
		// The array is sized to the list so toArray fills it directly. An empty list yields a
		// zero-length array.
		return (VPUser[]) list.toArray(new VPUser[list.size()]);
	}
}
