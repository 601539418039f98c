/*
 * Builds criteria queries over UxSprint rows that are always limited to the current organization.
 * A criteria is rooted at UxSprint through a session, conditions are added on the public
 * expressions, and uniqueUxSprint or listUxSprint runs it.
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
 * Criteria on UxSprint, limited to the current organization.
 */
public class UxSprintCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression sprintId;
	public final StringExpression twProjectId;
	public final IntegerExpression orgId;

	public UxSprintCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		sprintId = new IntegerExpression("sprintId", this);
		twProjectId = new StringExpression("twProjectId", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read and applied here, once, so the restriction holds even when
		// no other condition is added, and it does not follow a later change of organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxSprintCriteria(PersistentSession session) {
		this(session.createCriteria(UxSprint.class));
	}

	public UxSprintCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxSprint uniqueUxSprint() {
		return (UxSprint) super.uniqueResult();
	}

	public UxSprint[] listUxSprint() {
		java.util.List list = super.list();
		return (UxSprint[]) list.toArray(new UxSprint[list.size()]);
	}
}
