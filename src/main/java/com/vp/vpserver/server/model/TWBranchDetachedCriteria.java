/*
 * Holds restrictions on TWBranch without a session so they can be set up ahead and bound later.
 * createExecutableCriteria attaches them to the session passed to uniqueTWBranch or listTWBranch,
 * and only then does the query run. Both constructors add the same orgId equality; the second
 * wraps a DetachedCriteria supplied by the caller and keeps any restrictions it already carries.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Built without a session (mostly as a subquery) and limited to the organization current at
 * construction time.
 */
public class TWBranchDetachedCriteria extends AbstractORMDetachedCriteria {

	public final StringExpression TwId;

	public final IntegerExpression orgId;

	public TWBranchDetachedCriteria() {
		super(com.vp.vpserver.server.model.TWBranch.class,
				com.vp.vpserver.server.model.TWBranchCriteria.class);
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TWBranchDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, com.vp.vpserver.server.model.TWBranchCriteria.class);
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TWBranch uniqueTWBranch(PersistentSession session) {
		// Hibernate's uniqueResult throws if more than one row matches and returns null when none
		// does.
		return (TWBranch) super.createExecutableCriteria(session).uniqueResult();
	}

	public TWBranch[] listTWBranch(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (TWBranch[]) list.toArray(new TWBranch[list.size()]);
	}
}
