/*
 * Builds a query over TWPublisherTopicContent rows, with one expression per column, association
 * and the attachment set, and orgId restricted to the current organization in the constructor. A
 * caller can separate a topic's body from its replies with isReply, filter by markIndex or
 * postDate, and reach the topic through createReplyToTopicCriteria. Results come back as one
 * object or a typed array.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWPublisherTopicContent, limited to the current organization.
 */
public class TWPublisherTopicContentCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression topicContentId;
	public final StringExpression content;
	public final BooleanExpression isReply;
	public final IntegerExpression markIndex;
	public final TimestampExpression postDate;
	public final IntegerExpression orgId;
	public final IntegerExpression authorId;
	public final AssociationExpression author;
	public final IntegerExpression replyToTopicId;
	public final AssociationExpression replyToTopic;
	public final CollectionExpression Attachments;

	public TWPublisherTopicContentCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		topicContentId = new IntegerExpression("topicContentId", this);
		content = new StringExpression("content", this);
		isReply = new BooleanExpression("isReply", this);
		markIndex = new IntegerExpression("markIndex", this);
		postDate = new TimestampExpression("postDate", this);
		orgId = new IntegerExpression("orgId", this);
		// This is added before any caller condition, so every query here only sees posts of the
		// current organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		authorId = new IntegerExpression("author.Id", this);
		author = new AssociationExpression("author", this);
		// Compares the topic's Id directly; for example, replyToTopicId.eq(topic.getId()) selects
		// all posts of one topic without a join.
		replyToTopicId = new IntegerExpression("replyToTopic.Id", this);
		replyToTopic = new AssociationExpression("replyToTopic", this);
		// Uses the private ORM_Attachments property name rather than the public attachments
		// wrapper.
		Attachments = new CollectionExpression("ORM_Attachments", this);
	}

	public TWPublisherTopicContentCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublisherTopicContent.class));
	}

	public TWPublisherTopicContentCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWPublisherTopicCriteria createReplyToTopicCriteria() {
		return new TWPublisherTopicCriteria(createCriteria("replyToTopic"));
	}

	public TWPublisherTopicContent uniqueTWPublisherTopicContent() {
		return (TWPublisherTopicContent) super.uniqueResult();
	}

	public TWPublisherTopicContent[] listTWPublisherTopicContent() {
		java.util.List list = super.list();
		// Zero matches give a zero-length array.
		return (TWPublisherTopicContent[]) list.toArray(new TWPublisherTopicContent[list.size()]);
	}
}
