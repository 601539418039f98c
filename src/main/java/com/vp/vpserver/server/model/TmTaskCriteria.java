/*
 * Builds queries over tasks. Each public expression maps one TmTask property or a dotted
 * association path, and restrictions set on them accumulate on one Hibernate criteria that
 * uniqueTmTask or listTmTask runs. Construction always passes through the Criteria constructor,
 * which adds the current-organization restriction first. The create methods open joins on the
 * associations and wrap them in their own criteria classes.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmTask, limited to the current organization. assigneeId compares the row id of
 * the assignee's VPUserInfo, not its userInfoId.
 */
public class TmTaskCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	/**
	 * taskId is the id within the organization; Id is the row id.
	 */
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

	public TmTaskCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		taskId = new IntegerExpression("taskId", this);
		status = new ShortExpression("status", this);
		verifyBy = new IntegerExpression("verifyBy", this);
		milestoneListIndex = new IntegerExpression("milestoneListIndex", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once here, so a filter added later, such as taskId.eq(5), yields orgId = current
		// AND taskId = 5.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		milestoneId = new IntegerExpression("milestone.Id", this);
		milestone = new AssociationExpression("milestone", this);
		// Like assigneeId, this compares the stage's row id, not its stageId.
		activeStageId = new IntegerExpression("activeStage.Id", this);
		activeStage = new AssociationExpression("activeStage", this);
		assigneeId = new IntegerExpression("assignee.Id", this);
		assignee = new AssociationExpression("assignee", this);
		Tags = new CollectionExpression("ORM_Tags", this);
		Attachments = new CollectionExpression("ORM_Attachments", this);
		Followers = new CollectionExpression("ORM_Followers", this);
	}

	public TmTaskCriteria(PersistentSession session) {
		this(session.createCriteria(TmTask.class));
	}

	public TmTaskCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmMilestoneCriteria createMilestoneCriteria() {
		return new TmMilestoneCriteria(createCriteria("milestone"));
	}

	public TmTagCriteria createTagsCriteria() {
		// TmTagCriteria and TmTaskAttachmentCriteria each add their own orgId restriction, so
		// joined tags and attachments must also belong to the current organization.
		return new TmTagCriteria(createCriteria("ORM_Tags"));
	}

	public TmTaskAttachmentCriteria createAttachmentsCriteria() {
		return new TmTaskAttachmentCriteria(createCriteria("ORM_Attachments"));
	}

	public VPUserInfoCriteria createFollowersCriteria() {
		return new VPUserInfoCriteria(createCriteria("ORM_Followers"));
	}

	public TmTask uniqueTmTask() {
		// Casts the single matching row; the criteria is rooted at TmTask or at a join onto a
		// task.
		return (TmTask) super.uniqueResult();
	}

	public TmTask[] listTmTask() {
		java.util.List list = super.list();
		// An empty result gives a zero-length array.
		return (TmTask[]) list.toArray(new TmTask[list.size()]);
	}
}
