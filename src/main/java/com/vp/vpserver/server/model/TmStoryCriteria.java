/*
 * Builds queries over task history entries. Each public expression names one TmStory property, and
 * restrictions set on them go onto one Hibernate criteria that the unique and list methods then
 * run. Every constructor ends in the Criteria one, which restricts orgId to the current
 * organization before the caller adds anything.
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
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmStory, limited to the current organization.
 */
public class TmStoryCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final ShortExpression type;
	public final LongExpression logAt;
	public final IntegerExpression logBy;
	public final StringExpression content;
	public final IntegerExpression userInfoId;
	public final IntegerExpression stageId;
	public final IntegerExpression orgId;
	public final IntegerExpression taskId;
	public final AssociationExpression task;
	public final CollectionExpression Tags;

	public TmStoryCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		type = new ShortExpression("type", this);
		logAt = new LongExpression("logAt", this);
		logBy = new IntegerExpression("logBy", this);
		content = new StringExpression("content", this);
		userInfoId = new IntegerExpression("userInfoId", this);
		stageId = new IntegerExpression("stageId", this);
		orgId = new IntegerExpression("orgId", this);
		// Called in the constructor, so the organization id is read once, when the criteria is
		// built; a later filter such as logBy.eq(7) is combined with it.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The dotted path compares the row id of the associated task, not its taskId.
		taskId = new IntegerExpression("task.Id", this);
		task = new AssociationExpression("task", this);
		Tags = new CollectionExpression("ORM_Tags", this);
	}

	public TmStoryCriteria(PersistentSession session) {
		this(session.createCriteria(TmStory.class));
	}

	public TmStoryCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTaskCriteria createTaskCriteria() {
		// The sub-criteria's own constructor adds its orgId restriction, so the joined task must
		// belong to the current organization too.
		return new TmTaskCriteria(createCriteria("task"));
	}

	public TmTagCriteria createTagsCriteria() {
		return new TmTagCriteria(createCriteria("ORM_Tags"));
	}

	public TmStory uniqueTmStory() {
		return (TmStory) super.uniqueResult();
	}

	public TmStory[] listTmStory() {
		java.util.List list = super.list();
		// The array is sized to the list, so an empty result gives a zero-length array, never
		// null.
		return (TmStory[]) list.toArray(new TmStory[list.size()]);
	}
}
