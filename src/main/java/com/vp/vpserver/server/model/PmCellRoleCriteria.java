/*
 * Builds queries over PmCellRole rows. Its constructors chain from the thread's persistent session
 * down to a Hibernate Criteria, so every path applies the organization filter. assignTo tests the
 * associated member itself, while assignToId reaches through it to that member's Id.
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
 * Criteria on PmCellRole, limited to the current organization.
 */
public class PmCellRoleCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression assignToId;
	public final AssociationExpression assignTo;

	public PmCellRoleCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once here, so this criteria stays scoped to the organization
		// current when it was built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		assignToId = new IntegerExpression("assignTo.Id", this);
		assignTo = new AssociationExpression("assignTo", this);
	}

	public PmCellRoleCriteria(PersistentSession session) {
		this(session.createCriteria(PmCellRole.class));
	}

	public PmCellRoleCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Null when no role matches; more than one match makes uniqueResult fail.
	 */
	public PmCellRole uniquePmCellRole() {
		return (PmCellRole) super.uniqueResult();
	}

	public PmCellRole[] listPmCellRole() {
		java.util.List list = super.list();
		return (PmCellRole[]) list.toArray(new PmCellRole[list.size()]);
	}
}
