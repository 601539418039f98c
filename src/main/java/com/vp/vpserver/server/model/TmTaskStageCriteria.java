/*
 * Builds queries over task stages, restricting orgId to the current organization in the Criteria
 * constructor that the session and no-argument constructors reach.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmTaskStage, limited to the current organization.
 */
public class TmTaskStageCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression stageId;
	public final StringExpression subject;
	public final LongExpression dueDate;
	public final IntegerExpression orgId;
	public final IntegerExpression assignToId;
	public final AssociationExpression assignTo;

	public TmTaskStageCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		stageId = new IntegerExpression("stageId", this);
		subject = new StringExpression("subject", this);
		// Compares due times in milliseconds; in SQL, stages with a null due date do not satisfy
		// comparisons such as dueDate.lt(cutoff).
		dueDate = new LongExpression("dueDate", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction, so later filters are combined with this fixed organization
		// id.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares the Id property of the assigned VPUserInfo.
		assignToId = new IntegerExpression("assignTo.Id", this);
		assignTo = new AssociationExpression("assignTo", this);
	}

	public TmTaskStageCriteria(PersistentSession session) {
		this(session.createCriteria(TmTaskStage.class));
	}

	public TmTaskStageCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTaskStage uniqueTmTaskStage() {
		// Casts the single matching row to TmTaskStage.
		return (TmTaskStage) super.uniqueResult();
	}

	public TmTaskStage[] listTmTaskStage() {
		java.util.List list = super.list();
		// Zero-length array when nothing matches.
		return (TmTaskStage[]) list.toArray(new TmTaskStage[list.size()]);
	}
}
