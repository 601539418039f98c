/*
 * Builds queries over tags, restricting orgId to the current organization in the Criteria
 * constructor, which the session and no-argument constructors both reach.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmTag, limited to the current organization.
 */
public class TmTagCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression tagId;
	public final IntegerExpression orgId;

	public TmTagCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		tagId = new IntegerExpression("tagId", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction; TmStoryCriteria and TmTaskCriteria wrap their tag joins in
		// this class, so joined tags are filtered the same way.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TmTagCriteria(PersistentSession session) {
		this(session.createCriteria(TmTag.class));
	}

	public TmTagCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTag uniqueTmTag() {
		return (TmTag) super.uniqueResult();
	}

	public TmTag[] listTmTag() {
		java.util.List list = super.list();
		// An empty result gives a zero-length array.
		return (TmTag[]) list.toArray(new TmTag[list.size()]);
	}
}
