/*
 * Describes a user-group query without holding a session, so it can be built in one place and run
 * later, or placed inside another query. Each expression field writes its conditions into the
 * wrapped Hibernate DetachedCriteria, not into this object. Both constructors add the orgId
 * condition for the current organization before callers add theirs, so every query built from this
 * class is limited to one organization. The query meets a session only when uniqueVPUserGroup or
 * listVPUserGroup turns it into an executable criteria. createUsersCriteria and
 * createVPUserGroup_TWProjectCriteria return detached sub-criteria on the two linked sets.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Built without a session and bound to one only in uniqueVPUserGroup or listVPUserGroup.
 * Limited to the organization that is current when it is built.
 */
public class VPUserGroupDetachedCriteria extends AbstractORMDetachedCriteria {

	/**
	 * Same property names as in VPUserGroupCriteria, but every expression is bound to the
	 * DetachedCriteria returned by getDetachedCriteria(), so these fields and that query describe
	 * one and the same set of conditions.
	 */
	public final IntegerExpression Id;
	/**
	 * Fixed in both constructors to the organization that is current at build time. A query built
	 * once and run later, or in a session opened for another organization, still uses that stored
	 * value.
	 */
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
	 * Named by the backing set properties; these strings must match the ones in
	 * VPUserGroupCriteria and in the two create methods below, or joins and collection conditions
	 * will point at different paths.
	 */
	public final CollectionExpression users;
	public final CollectionExpression vPUserGroup_TWProject;

	/**
	 * Starts a new detached query rooted at VPUserGroup. The base class is also given
	 * VPUserGroupCriteria as the matching session-bound criteria type for this entity.
	 */
	public VPUserGroupDetachedCriteria() {
		super(VPUserGroup.class, VPUserGroupCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// Applied inside the constructor rather than left to callers, so no query started here can
		// leave out the organization filter.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		userGroupId = new IntegerExpression("userGroupId", this.getDetachedCriteria());
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		Name = new StringExpression("Name", this.getDetachedCriteria());
		Description = new StringExpression("Description", this.getDetachedCriteria());
		Active = new BooleanExpression("Active", this.getDetachedCriteria());
		Deleted = new BooleanExpression("Deleted", this.getDetachedCriteria());
		ldap = new BooleanExpression("ldap", this.getDetachedCriteria());
		ManageGroup = new BooleanExpression("ManageGroup", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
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
		users = new CollectionExpression("ORM_users", this.getDetachedCriteria());
		vPUserGroup_TWProject = new CollectionExpression("ORM_vPUserGroup_TWProject", this.getDetachedCriteria());
	}

	/**
	 * Wraps a DetachedCriteria that already exists, such as a sub-criteria opened on a join path,
	 * and repeats the same field setup as the no-argument constructor over it.
	 */
	public VPUserGroupDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		// The base class is handed the existing query instead of an entity class, so the
		// expression fields below are built over getDetachedCriteria() for that query.
		super(aDetachedCriteria, VPUserGroupCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// Repeated here so that a group query reached through this constructor is also limited to
		// the current organization by this class, and not only one started from scratch.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		userGroupId = new IntegerExpression("userGroupId", this.getDetachedCriteria());
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		Name = new StringExpression("Name", this.getDetachedCriteria());
		Description = new StringExpression("Description", this.getDetachedCriteria());
		Active = new BooleanExpression("Active", this.getDetachedCriteria());
		Deleted = new BooleanExpression("Deleted", this.getDetachedCriteria());
		ldap = new BooleanExpression("ldap", this.getDetachedCriteria());
		ManageGroup = new BooleanExpression("ManageGroup", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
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
		users = new CollectionExpression("ORM_users", this.getDetachedCriteria());
		vPUserGroup_TWProject = new CollectionExpression("ORM_vPUserGroup_TWProject", this.getDetachedCriteria());
	}

	/**
	 * Opens a detached join on ORM_users and wraps it as a VPUserDetachedCriteria; conditions set
	 * on it narrow the groups by the users they contain.
	 */
	public VPUserDetachedCriteria createUsersCriteria() {
		return new VPUserDetachedCriteria(createCriteria("ORM_users"));
	}

	/**
	 * Opens a detached join on ORM_vPUserGroup_TWProject for conditions on a group's project
	 * records.
	 */
	public VPUserGroup_TWProjectDetachedCriteria createVPUserGroup_TWProjectCriteria() {
		return new VPUserGroup_TWProjectDetachedCriteria(createCriteria("ORM_vPUserGroup_TWProject"));
	}

	/**
	 * Binds the stored query to the given session through createExecutableCriteria and runs it.
	 * Hibernate's uniqueResult then gives null when nothing matches and throws when more than one
	 * group matches, so callers expecting one row should make the conditions select a single
	 * group.
	 */
	public VPUserGroup uniqueVPUserGroup(PersistentSession session) {
		return (VPUserGroup) super.createExecutableCriteria(session).uniqueResult();
	}

	/**
	 * Runs the query in the given session and copies the rows into a typed array sized from the
	 * list, which is empty when nothing matches.
	 */
	public VPUserGroup[] listVPUserGroup(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (VPUserGroup[]) list.toArray(new VPUserGroup[list.size()]);
	}
}
