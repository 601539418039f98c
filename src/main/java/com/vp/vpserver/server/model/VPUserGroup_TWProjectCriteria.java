/*
 * Builds session-bound queries over VPUserGroup_TWProject rows. A constructor creates the root
 * criteria for the entity and binds one expression per property to it. Conditions are added
 * through those expressions, and then uniqueVPUserGroup_TWProject or listVPUserGroup_TWProject
 * runs the query. The create...Criteria methods open a sub-criteria along one association, so a
 * query can filter on the joined object's own properties.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;

/**
 * Criteria on VPUserGroup_TWProject.
 */
public class VPUserGroup_TWProjectCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final BooleanExpression UpdateProject;
	/**
	 * The path "vPUserGroup.Id" filters on the linked group's id without opening a sub-criteria.
	 * These strings must match the entity's property names, so renaming a field means changing
	 * them as well.
	 */
	public final IntegerExpression vPUserGroupId;
	public final AssociationExpression vPUserGroup;
	public final IntegerExpression tWProjectId;
	public final AssociationExpression tWProject;
	public final IntegerExpression tWBranchId;
	public final AssociationExpression tWBranch;

	public VPUserGroup_TWProjectCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		UpdateProject = new BooleanExpression("UpdateProject", this);
		vPUserGroupId = new IntegerExpression("vPUserGroup.Id", this);
		vPUserGroup = new AssociationExpression("vPUserGroup", this);
		tWProjectId = new IntegerExpression("tWProject.Id", this);
		tWProject = new AssociationExpression("tWProject", this);
		tWBranchId = new IntegerExpression("tWBranch.Id", this);
		tWBranch = new AssociationExpression("tWBranch", this);
	}

	public VPUserGroup_TWProjectCriteria(PersistentSession session) {
		this(session.createCriteria(VPUserGroup_TWProject.class));
	}

	/**
	 * Takes its session from the VPServerDesignPersistentManager singleton; if getting one fails,
	 * the declared PersistentException is thrown.
	 */
	public VPUserGroup_TWProjectCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserGroupCriteria createVPUserGroupCriteria() {
		return new VPUserGroupCriteria(createCriteria("vPUserGroup"));
	}

	public TWProjectCriteria createTWProjectCriteria() {
		return new TWProjectCriteria(createCriteria("tWProject"));
	}

	public TWBranchCriteria createTWBranchCriteria() {
		return new TWBranchCriteria(createCriteria("tWBranch"));
	}

	public VPUserGroup_TWProject uniqueVPUserGroup_TWProject() {
		return (VPUserGroup_TWProject) super.uniqueResult();
	}

	/**
	 * Copies the raw result list into an array sized to it, so a query with no matches gives a
	 * zero-length array rather than null.
	 */
	public VPUserGroup_TWProject[] listVPUserGroup_TWProject() {
		java.util.List list = super.list();
		return (VPUserGroup_TWProject[]) list.toArray(new VPUserGroup_TWProject[list.size()]);
	}
}
