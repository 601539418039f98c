/*
 * Builds Hibernate-backed queries over TWPublisherTopic. Each public field is a typed expression
 * bound to one mapped property, and callers narrow the query by calling methods such as eq on
 * those fields before reading results. The constructor adds the organization filter itself, so
 * every query built here is already limited to the current organization. The two shorter
 * constructors only supply the Criteria, either from a given session or from the session of the
 * shared persistent manager.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWPublisherTopic, limited to the current organization.
 */
public class TWPublisherTopicCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression topicId;
	public final StringExpression projectId;
	public final StringExpression diagramId;
	public final StringExpression wireframeStateId;
	public final StringExpression modelId;
	public final StringExpression compositeId;
	public final StringExpression title;
	public final IntegerExpression status;
	public final IntegerExpression actionType;
	public final TimestampExpression createDate;
	public final TimestampExpression lastReplyAt;
	public final IntegerExpression orgId;
	public final IntegerExpression authorId;
	public final AssociationExpression author;
	public final CollectionExpression Replies;

	public TWPublisherTopicCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		topicId = new IntegerExpression("topicId", this);
		projectId = new StringExpression("projectId", this);
		diagramId = new StringExpression("diagramId", this);
		wireframeStateId = new StringExpression("wireframeStateId", this);
		modelId = new StringExpression("modelId", this);
		compositeId = new StringExpression("compositeId", this);
		title = new StringExpression("title", this);
		status = new IntegerExpression("status", this);
		actionType = new IntegerExpression("actionType", this);
		createDate = new TimestampExpression("createDate", this);
		lastReplyAt = new TimestampExpression("lastReplyAt", this);
		orgId = new IntegerExpression("orgId", this);
		// This runs before any caller condition can be added, so the organization limit cannot be
		// left out; the organization id is read once, when the criteria is built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The dotted path filters on the author's Id directly, with no separate criteria opened on
		// the author.
		authorId = new IntegerExpression("author.Id", this);
		author = new AssociationExpression("author", this);
		// Refers to the mapped property ORM_Replies and not to a property named Replies.
		Replies = new CollectionExpression("ORM_Replies", this);
	}

	public TWPublisherTopicCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublisherTopic.class));
	}

	public TWPublisherTopicCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWPublisherTopic uniqueTWPublisherTopic() {
		// TWPublisherTopicDAO.loadByTopicId limits the query to one result before calling this,
		// and expects null when nothing matches.
		return (TWPublisherTopic) super.uniqueResult();
	}

	public TWPublisherTopic[] listTWPublisherTopic() {
		java.util.List list = super.list();
		// The typed array is sized to the list, so the cast to TWPublisherTopic[] holds; an empty
		// result gives an empty array.
		return (TWPublisherTopic[]) list.toArray(new TWPublisherTopic[list.size()]);
	}
}
