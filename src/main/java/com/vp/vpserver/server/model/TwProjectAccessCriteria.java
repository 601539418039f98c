/*
 * Builds queries over temporary project file records, restricting orgId to the current
 * organization in the Criteria constructor that the other constructors reach.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TwProjectAccess, limited to the current organization.
 */
public class TwProjectAccessCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression path;
	public final StringExpression projectTwId;
	public final LongExpression lastAccess;
	public final IntegerExpression orgId;

	public TwProjectAccessCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		path = new StringExpression("path", this);
		projectTwId = new StringExpression("projectTwId", this);
		// Compares last use in milliseconds, so an idle cutoff is a time such as now minus 600000
		// for ten minutes, applied as lastAccess.lt(cutoff).
		lastAccess = new LongExpression("lastAccess", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction; records of other organizations never match this criteria.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TwProjectAccessCriteria(PersistentSession session) {
		this(session.createCriteria(TwProjectAccess.class));
	}

	public TwProjectAccessCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TwProjectAccess uniqueTwProjectAccess() {
		// Casts the single matching row to TwProjectAccess.
		return (TwProjectAccess) super.uniqueResult();
	}

	public TwProjectAccess[] listTwProjectAccess() {
		java.util.List list = super.list();
		// An empty result gives a zero-length array.
		return (TwProjectAccess[]) list.toArray(new TwProjectAccess[list.size()]);
	}
}
