/*
 * Builds Hibernate criteria queries over VPUser that are held to the current organization. Each
 * public field is an expression tied to one mapped property path, and restrictions set through
 * those fields build up on the wrapped Criteria. All constructors lead into the Criteria-taking
 * one, which fixes orgId before any caller restriction is added. The create…Criteria methods open
 * joined child criteria on associations and collections, and uniqueVPUser or listVPUser run what
 * has been built and cast the rows to VPUser.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Criteria on VPUser, limited to the current organization.
 */
public class VPUserCriteria extends AbstractORMCriteria {

	/**
	 * Each field is paired in the constructor with the string of a mapped VPUser property path. A
	 * property renamed in the mapping must be renamed in that string too, or queries using the
	 * field fail when they run.
	 */
	public final IntegerExpression Id;
	/**
	 * The constructor already restricts this to the current organization. Restrictions on one
	 * Criteria are combined with And, so adding orgId.eq with another organization's id yields no
	 * rows rather than switching organization.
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
	/**
	 * This is a string property, so comparisons such as gt or lt follow string order, not date
	 * order.
	 */
	public final StringExpression ClientEvalExpiryDate;
	public final StringExpression inviteCode;
	public final TimestampExpression AcceptInviteAt;
	public final IntegerExpression InvitedByVPUserId;
	public final IntegerExpression saml2IdPId;
	public final StringExpression matrixUserId;
	public final StringExpression matrixPassword;
	/**
	 * Compared as a long, unlike AcceptInviteAt, which takes timestamps, so range restrictions
	 * need the stored numeric form.
	 */
	public final LongExpression LastLoginAt;
	public final StringExpression AndroidDeviceToken;
	public final IntegerExpression infoId;
	public final AssociationExpression info;
	public final IntegerExpression vPRoleId;
	public final AssociationExpression vPRole;
	public final IntegerExpression ldapSettingId;
	public final AssociationExpression ldapSetting;
	/**
	 * Collection expressions carry the ORM_-prefixed mapped names, the same names the
	 * create…Criteria methods join on.
	 */
	public final CollectionExpression vPUser_TWProject;
	public final CollectionExpression groups;
	public final CollectionExpression publisherViewers;
	public final CollectionExpression watchedDiagram;

	/**
	 * Wraps a Criteria whose root must be VPUser, since the property paths below and the casts in
	 * uniqueVPUser and listVPUser assume it.
	 */
	public VPUserCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// Runs before any caller can add a restriction and reads the organization id only once. A
		// criteria object kept after the current organization changes still filters by the old id.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		TwId = new StringExpression("TwId", this);
		Password = new StringExpression("Password", this);
		IsVPTSPassword = new BooleanExpression("IsVPTSPassword", this);
		TwActive = new BooleanExpression("TwActive", this);
		SystemUser = new BooleanExpression("SystemUser", this);
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this);
		AdminSystem = new BooleanExpression("AdminSystem", this);
		AdminRole = new BooleanExpression("AdminRole", this);
		managerRole = new BooleanExpression("managerRole", this);
		PmViewer = new BooleanExpression("PmViewer", this);
		CreateUser = new BooleanExpression("CreateUser", this);
		UpdateUser = new BooleanExpression("UpdateUser", this);
		DeleteUser = new BooleanExpression("DeleteUser", this);
		CreateTWProject = new BooleanExpression("CreateTWProject", this);
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this);
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this);
		AccessElaborview = new BooleanExpression("AccessElaborview", this);
		EvActive = new BooleanExpression("EvActive", this);
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this);
		EvReviewer = new BooleanExpression("EvReviewer", this);
		EvProjectOwnerEmailNotify = new BooleanExpression("EvProjectOwnerEmailNotify", this);
		EvReviewerEmailNotify = new BooleanExpression("EvReviewerEmailNotify", this);
		EnableTaskNotify = new BooleanExpression("EnableTaskNotify", this);
		DefaultAuthentication = new BooleanExpression("DefaultAuthentication", this);
		LdapAuthentication = new BooleanExpression("LdapAuthentication", this);
		LdapDN = new StringExpression("LdapDN", this);
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this);
		ManageRefProject = new BooleanExpression("ManageRefProject", this);
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this);
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this);
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this);
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this);
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this);
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this);
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this);
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this);
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this);
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this);
		ConfigUxStatus = new BooleanExpression("ConfigUxStatus", this);
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this);
		TwCreateTag = new BooleanExpression("TwCreateTag", this);
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this);
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this);
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this);
		ManageTaskPoolStatus = new BooleanExpression("ManageTaskPoolStatus", this);
		ManageTaskTag = new BooleanExpression("ManageTaskTag", this);
		ManageJITWorkItems = new BooleanExpression("ManageJITWorkItems", this);
		ManagePlugins = new BooleanExpression("ManagePlugins", this);
		ManageTemplateProjects = new BooleanExpression("ManageTemplateProjects", this);
		ManageProcessBlueprint = new BooleanExpression("ManageProcessBlueprint", this);
		license = new StringExpression("license", this);
		onlineLicense = new StringExpression("onlineLicense", this);
		formsLicense = new StringExpression("formsLicense", this);
		tabularLicense = new StringExpression("tabularLicense", this);
		infoartLicense = new StringExpression("infoartLicense", this);
		ClientEvalExpiryDate = new StringExpression("ClientEvalExpiryDate", this);
		inviteCode = new StringExpression("inviteCode", this);
		AcceptInviteAt = new TimestampExpression("AcceptInviteAt", this);
		InvitedByVPUserId = new IntegerExpression("InvitedByVPUserId", this);
		saml2IdPId = new IntegerExpression("saml2IdPId", this);
		matrixUserId = new StringExpression("matrixUserId", this);
		matrixPassword = new StringExpression("matrixPassword", this);
		LastLoginAt = new LongExpression("LastLoginAt", this);
		AndroidDeviceToken = new StringExpression("AndroidDeviceToken", this);
		// The dotted path reaches the associated row's identifier, so a test on infoId compares
		// the foreign key. A condition on info's other properties needs createInfoCriteria
		// instead.
		infoId = new IntegerExpression("info.Id", this);
		info = new AssociationExpression("info", this);
		vPRoleId = new IntegerExpression("vPRole.Id", this);
		vPRole = new AssociationExpression("vPRole", this);
		ldapSettingId = new IntegerExpression("ldapSetting.Id", this);
		ldapSetting = new AssociationExpression("ldapSetting", this);
		vPUser_TWProject = new CollectionExpression("ORM_vPUser_TWProject", this);
		groups = new CollectionExpression("ORM_groups", this);
		publisherViewers = new CollectionExpression("ORM_publisherViewers", this);
		watchedDiagram = new CollectionExpression("ORM_watchedDiagram", this);
	}

	public VPUserCriteria(PersistentSession session) {
		// Starts a new root criteria on VPUser in the given session, so the users it returns are
		// loaded into that session.
		this(session.createCriteria(VPUser.class));
	}

	public VPUserCriteria() throws PersistentException {
		// Uses the manager's current session. getSession can throw PersistentException, which is
		// why only this constructor declares it.
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserInfoCriteria createInfoCriteria() {
		// createCriteria on an association path adds an inner join and returns a child criteria.
		// Restrictions set on the returned object narrow which VPUser rows this root returns, and
		// a user with no info row is dropped by the join.
		return new VPUserInfoCriteria(createCriteria("info"));
	}

	public VPUser_TWProjectCriteria createVPUser_TWProjectCriteria() {
		// Joins the collection, so a user matches once for each matching element. listVPUser can
		// then return the same user more than once.
		return new VPUser_TWProjectCriteria(createCriteria("ORM_vPUser_TWProject"));
	}

	public VPUserGroupCriteria createGroupsCriteria() {
		// Same join rule as the project collection: a user in two matching groups appears twice in
		// the results.
		return new VPUserGroupCriteria(createCriteria("ORM_groups"));
	}

	public TWPublisherViewerCriteria createPublisherViewersCriteria() {
		return new TWPublisherViewerCriteria(createCriteria("ORM_publisherViewers"));
	}

	public TWPublishDiagramCriteria createWatchedDiagramCriteria() {
		// Restrictions on the returned object test the diagrams in watchedDiagram, but rows are
		// still VPUser.
		return new TWPublishDiagramCriteria(createCriteria("ORM_watchedDiagram"));
	}

	public VPUser uniqueVPUser() {
		// uniqueResult gives null when nothing matches and throws when more than one row matches,
		// so the query should be restricted on something unique such as Id.
		return (VPUser) super.uniqueResult();
	}

	public VPUser[] listVPUser() {
		// Runs the query at this point. An empty result gives a zero-length array, not null.
		java.util.List list = super.list();
		return (VPUser[]) list.toArray(new VPUser[list.size()]);
	}
}
