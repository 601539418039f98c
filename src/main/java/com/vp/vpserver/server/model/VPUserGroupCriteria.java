/*
 * Builds a session-bound Hibernate query over user groups that is limited to the current
 * organization from the moment it is made. Each public expression field names one mapped property
 * of VPUserGroup and adds its conditions to this criteria. The main constructor applies the orgId
 * condition before callers add theirs, and the other two constructors end there, so every query
 * built from this class carries that filter. Callers set conditions, optionally join into the
 * linked sets through the two create methods, and then run uniqueVPUserGroup or listVPUserGroup.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on VPUserGroup, limited to the current organization.
 */
public class VPUserGroupCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression userGroupId;
	public final StringExpression TwId;
	public final StringExpression Name;
	public final StringExpression Description;
	public final BooleanExpression Active;
	public final BooleanExpression Deleted;
	public final BooleanExpression ldap;
	public final BooleanExpression ManageGroup;
	public final BooleanExpression CreateUser;
	public final BooleanExpression UpdateUser;
	public final BooleanExpression CreateTWProject;
	public final BooleanExpression UpdateTWProject;
	public final BooleanExpression DeleteTWProject;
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
	/**
	 * Collection properties are named by their backing fields, ORM_users and
	 * ORM_vPUserGroup_TWProject, rather than by the public wrapper fields on VPUserGroup.
	 */
	public final CollectionExpression users;
	public final CollectionExpression vPUserGroup_TWProject;

	/**
	 * Both other constructors chain to this one, so the organization filter is added on every path
	 * of construction.
	 */
	public VPUserGroupCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// Reads the current organization once, at construction. A criteria that is kept and run
		// after the current organization changes still filters by the old one.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		userGroupId = new IntegerExpression("userGroupId", this);
		TwId = new StringExpression("TwId", this);
		Name = new StringExpression("Name", this);
		Description = new StringExpression("Description", this);
		Active = new BooleanExpression("Active", this);
		Deleted = new BooleanExpression("Deleted", this);
		ldap = new BooleanExpression("ldap", this);
		ManageGroup = new BooleanExpression("ManageGroup", this);
		CreateUser = new BooleanExpression("CreateUser", this);
		UpdateUser = new BooleanExpression("UpdateUser", this);
		CreateTWProject = new BooleanExpression("CreateTWProject", this);
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this);
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this);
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
		users = new CollectionExpression("ORM_users", this);
		vPUserGroup_TWProject = new CollectionExpression("ORM_vPUserGroup_TWProject", this);
	}

	public VPUserGroupCriteria(PersistentSession session) {
		// Opens a criteria rooted at the VPUserGroup class within the given session.
		this(session.createCriteria(VPUserGroup.class));
	}

	/**
	 * Takes its session from the shared persistence manager; getting that session can throw
	 * PersistentException.
	 */
	public VPUserGroupCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Join sub-criteria on ORM_users. Conditions set on the returned VPUserCriteria narrow the
	 * groups by the users they contain.
	 */
	public VPUserCriteria createUsersCriteria() {
		return new VPUserCriteria(createCriteria("ORM_users"));
	}

	/**
	 * Join sub-criteria on ORM_vPUserGroup_TWProject, for conditions on a group's project records.
	 */
	public VPUserGroup_TWProjectCriteria createVPUserGroup_TWProjectCriteria() {
		return new VPUserGroup_TWProjectCriteria(createCriteria("ORM_vPUserGroup_TWProject"));
	}

	/**
	 * Hibernate's uniqueResult gives null when nothing matches and throws when more than one row
	 * matches, which is why VPUserGroupDAO.loadByTwId caps the result at one row before calling
	 * this.
	 */
	public VPUserGroup uniqueVPUserGroup() {
		return (VPUserGroup) super.uniqueResult();
	}

	/**
	 * Copies the result list into a typed array; when nothing matches, the array is empty rather
	 * than null.
	 */
	public VPUserGroup[] listVPUserGroup() {
		java.util.List list = super.list();
		return (VPUserGroup[]) list.toArray(new VPUserGroup[list.size()]);
	}
}
