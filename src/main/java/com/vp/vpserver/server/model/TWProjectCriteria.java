/*
 * Builds criteria queries over TWProject: each public expression field names one mapped property,
 * and conditions added through these fields narrow the same underlying Criteria until
 * uniqueTWProject or listTWProject runs it. The organization filter is added in the main
 * constructor, so the two convenience constructors, which only obtain a Criteria from a session,
 * inherit it.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWProject, limited to the current organization. projectFolderId compares the id of
 * the project's folder.
 */
public class TWProjectCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression TwId;
	public final IntegerExpression projectId;
	public final StringExpression Name;
	public final StringExpression DisplayName;
	public final ShortExpression status;
	public final BooleanExpression Deleted;
	public final BooleanExpression UeXceler;
	public final BooleanExpression scrum;
	public final IntegerExpression orgId;
	public final IntegerExpression projectFolderId;

	public TWProjectCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		TwId = new StringExpression("TwId", this);
		projectId = new IntegerExpression("projectId", this);
		Name = new StringExpression("Name", this);
		DisplayName = new StringExpression("DisplayName", this);
		status = new ShortExpression("status", this);
		Deleted = new BooleanExpression("Deleted", this);
		UeXceler = new BooleanExpression("UeXceler", this);
		scrum = new BooleanExpression("scrum", this);
		orgId = new IntegerExpression("orgId", this);
		// Added at construction, before any caller condition, so the filter uses the organization
		// current when this object is made, including when TWProjectRevisionCriteria builds one
		// over its joined project association.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		projectFolderId = new IntegerExpression("projectFolder.Id", this);
	}

	public TWProjectCriteria(PersistentSession session) {
		this(session.createCriteria(TWProject.class));
	}

	public TWProjectCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Sub-criteria joined through TWProject's private set properties; conditions on the returned
	 * criteria narrow the projects by their branches or memberships.
	 */
	public TWBranchCriteria createTWBranchCriteria() {
		return new TWBranchCriteria(createCriteria("ORM_tWBranch"));
	}

	public VPUser_TWProjectCriteria createVPUser_TWProjectCriteria() {
		return new VPUser_TWProjectCriteria(createCriteria("ORM_vPUser_TWProject"));
	}

	public VPUserGroup_TWProjectCriteria createVPUserGroup_TWProjectCriteria() {
		return new VPUserGroup_TWProjectCriteria(createCriteria("ORM_vPUserGroup_TWProject"));
	}

	public TWProject uniqueTWProject() {
		return (TWProject) super.uniqueResult();
	}

	/**
	 * Converts the raw list into a typed array sized to the result, so no match yields a
	 * zero-length array rather than null.
	 */
	public TWProject[] listTWProject() {
		java.util.List list = super.list();
		return (TWProject[]) list.toArray(new TWProject[list.size()]);
	}
}
