/*
 * Builds queries over task roles, restricting orgId to the current organization in the Criteria
 * constructor that the other two constructors reach.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmTaskRole, limited to the current organization.
 */
public class TmTaskRoleCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression assignToId;
	public final AssociationExpression assignTo;

	public TmTaskRoleCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction, so later filters such as assignToId.eq(12) are combined with
		// this organization restriction.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares the Id property of the assigned VPUserInfo, not its userInfoId.
		assignToId = new IntegerExpression("assignTo.Id", this);
		assignTo = new AssociationExpression("assignTo", this);
	}

	public TmTaskRoleCriteria(PersistentSession session) {
		this(session.createCriteria(TmTaskRole.class));
	}

	public TmTaskRoleCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTaskRole uniqueTmTaskRole() {
		// Casts the single matching row to TmTaskRole.
		return (TmTaskRole) super.uniqueResult();
	}

	public TmTaskRole[] listTmTaskRole() {
		java.util.List list = super.list();
		// An empty result gives a zero-length array.
		return (TmTaskRole[]) list.toArray(new TmTaskRole[list.size()]);
	}
}
