/*
 * Builds Hibernate-backed queries over TmMessage. The constructor fixes the organization filter
 * before callers add conditions on the message's Id, on its task's Id, or through sub-criteria on
 * the task and on the stories set.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmMessage, limited to the current organization.
 */
public class TmMessageCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression taskId;
	public final AssociationExpression task;
	public final CollectionExpression Stories;

	public TmMessageCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// Set in the constructor, so every message query is limited to the current organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Matches the task's Id through a dotted path; createTaskCriteria is the way to filter on
		// other task columns.
		taskId = new IntegerExpression("task.Id", this);
		task = new AssociationExpression("task", this);
		Stories = new CollectionExpression("ORM_Stories", this);
	}

	public TmMessageCriteria(PersistentSession session) {
		this(session.createCriteria(TmMessage.class));
	}

	public TmMessageCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTaskCriteria createTaskCriteria() {
		return new TmTaskCriteria(createCriteria("task"));
	}

	public TmStoryCriteria createStoriesCriteria() {
		// Joins through ORM_Stories, so a message matches when any of its history entries meets
		// the conditions set on the returned TmStoryCriteria.
		return new TmStoryCriteria(createCriteria("ORM_Stories"));
	}

	public TmMessage uniqueTmMessage() {
		// Returns null when no message matches; use listTmMessage where several can match.
		return (TmMessage) super.uniqueResult();
	}

	public TmMessage[] listTmMessage() {
		java.util.List list = super.list();
		return (TmMessage[]) list.toArray(new TmMessage[list.size()]);
	}
}
