/*
 * Query builder for story tags. The constructor binds each property, the story's identifier and
 * the story association to this criteria, then restricts orgId. Results come back as one tag or an
 * array.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUserStoryTag, limited to the current organization.
 */
public class UxUserStoryTagCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression tagId;
	public final IntegerExpression orgId;
	public final IntegerExpression userStoryId;
	public final AssociationExpression userStory;

	public UxUserStoryTagCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		tagId = new IntegerExpression("tagId", this);
		orgId = new IntegerExpression("orgId", this);
		// Read at construction, so the filter keeps the organization that was current then.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Restricts on the associated story's Id through the path userStory.Id, so callers can
		// filter by a story id without holding the UxUserStory object.
		userStoryId = new IntegerExpression("userStory.Id", this);
		userStory = new AssociationExpression("userStory", this);
	}

	public UxUserStoryTagCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStoryTag.class));
	}

	public UxUserStoryTagCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryTag uniqueUxUserStoryTag() {
		return (UxUserStoryTag) super.uniqueResult();
	}

	public UxUserStoryTag[] listUxUserStoryTag() {
		java.util.List list = super.list();
		return (UxUserStoryTag[]) list.toArray(new UxUserStoryTag[list.size()]);
	}
}
