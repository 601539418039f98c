/*
 * Builds a task query without a session. The expressions attach restrictions to a Hibernate
 * detached criteria, and only uniqueTmTask or listTmTask bind it to a session and run it. The
 * query can thus be built in one place and executed later against whatever session the caller
 * passes. It offers the same properties as TmTaskCriteria, including the organization restriction.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;

import app.project.InstanceConfig;

/**
 * Detached criteria on TmTask, limited to the current organization.
 */
public class TmTaskDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression taskId;
	public final ShortExpression status;
	public final IntegerExpression verifyBy;
	public final IntegerExpression milestoneListIndex;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;
	public final IntegerExpression milestoneId;
	public final AssociationExpression milestone;
	public final IntegerExpression activeStageId;
	public final AssociationExpression activeStage;
	public final IntegerExpression assigneeId;
	public final AssociationExpression assignee;
	public final CollectionExpression Tags;
	public final CollectionExpression Attachments;
	public final CollectionExpression Followers;

	public TmTaskDetachedCriteria() {
		// The base receives the entity class and TmTaskCriteria.class; every expression below then
		// binds to the base's detached criteria.
		super(com.vp.vpserver.server.model.TmTask.class,
				com.vp.vpserver.server.model.TmTaskCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		taskId = new IntegerExpression("taskId", this.getDetachedCriteria());
		status = new ShortExpression("status", this.getDetachedCriteria());
		verifyBy = new IntegerExpression("verifyBy", this.getDetachedCriteria());
		milestoneListIndex = new IntegerExpression("milestoneListIndex",
				this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// Evaluated once in the constructor, so the organization id is fixed when the object is
		// built; a detached criteria kept and run later still filters by that organization even if
		// the current one has changed.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		milestoneId = new IntegerExpression("milestone.Id", this.getDetachedCriteria());
		milestone = new AssociationExpression("milestone", this.getDetachedCriteria());
		activeStageId = new IntegerExpression("activeStage.Id", this.getDetachedCriteria());
		activeStage = new AssociationExpression("activeStage", this.getDetachedCriteria());
		assigneeId = new IntegerExpression("assignee.Id", this.getDetachedCriteria());
		assignee = new AssociationExpression("assignee", this.getDetachedCriteria());
		Tags = new CollectionExpression("ORM_Tags", this.getDetachedCriteria());
		Attachments = new CollectionExpression("ORM_Attachments", this.getDetachedCriteria());
		Followers = new CollectionExpression("ORM_Followers", this.getDetachedCriteria());
	}

	public TmTask uniqueTmTask(PersistentSession session) {
		// Each call builds an executable criteria on the given session, so that session must be
		// open when this runs.
		return (TmTask) super.createExecutableCriteria(session).uniqueResult();
	}

	public TmTask[] listTmTask(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		// Zero-length array when nothing matches.
		return (TmTask[]) list.toArray(new TmTask[list.size()]);
	}
}
