/*
 * Queries use case statements of the current organization by row id or project id, and returns one
 * UxUseCaseStatement or an array of them.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUseCaseStatement, limited to the current organization.
 */
public class UxUseCaseStatementCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression twProjectId;
	public final IntegerExpression orgId;

	public UxUseCaseStatementCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		twProjectId = new StringExpression("twProjectId", this);
		orgId = new IntegerExpression("orgId", this);
		// Comes after the orgId expression is assigned, because eq needs that field. The
		// restriction is part of every query built from this criteria.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxUseCaseStatementCriteria(PersistentSession session) {
		this(session.createCriteria(UxUseCaseStatement.class));
	}

	public UxUseCaseStatementCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUseCaseStatement uniqueUxUseCaseStatement() {
		return (UxUseCaseStatement) super.uniqueResult();
	}

	public UxUseCaseStatement[] listUxUseCaseStatement() {
		java.util.List list = super.list();
		// toArray fills an array sized to the list, so the result length equals the number of
		// matching rows, which is zero when none match.
		return (UxUseCaseStatement[]) list.toArray(new UxUseCaseStatement[list.size()]);
	}
}
