/*
 * Builds Hibernate-backed queries over TWPublisherUpdate. Each public field is a typed expression
 * on one mapped property, and callers narrow the query through those fields before listing or
 * fetching a single row. The constructor fixes orgId to the current organization before anything
 * else can be added, so each query is limited to that organization. The associations user,
 * updateBy and topicContent each have two expressions: one matches the linked row's Id through a
 * dotted path, and the other applies to the association itself.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWPublisherUpdate, limited to the current organization.
 */
public class TWPublisherUpdateCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression type;
	public final IntegerExpression actionType;
	public final IntegerExpression diagramId;
	public final IntegerExpression projectId;
	public final StringExpression twProjectId;
	public final IntegerExpression revision;
	public final StringExpression summary;
	public final TimestampExpression updateDate;
	public final BooleanExpression isRead;
	public final IntegerExpression orgId;
	public final IntegerExpression userId;
	public final AssociationExpression user;
	public final IntegerExpression updateById;
	public final AssociationExpression updateBy;
	public final IntegerExpression topicContentId;
	public final AssociationExpression topicContent;

	public TWPublisherUpdateCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		type = new IntegerExpression("type", this);
		actionType = new IntegerExpression("actionType", this);
		diagramId = new IntegerExpression("diagramId", this);
		projectId = new IntegerExpression("projectId", this);
		twProjectId = new StringExpression("twProjectId", this);
		revision = new IntegerExpression("revision", this);
		summary = new StringExpression("summary", this);
		updateDate = new TimestampExpression("updateDate", this);
		isRead = new BooleanExpression("isRead", this);
		orgId = new IntegerExpression("orgId", this);
		// Because this is set in the constructor, a caller cannot reach another organization's
		// updates through this class; the id is read once, at construction.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Filters by the recipient's Id without opening a join criteria; updateById and
		// topicContentId below work the same way for the author and the post.
		userId = new IntegerExpression("user.Id", this);
		user = new AssociationExpression("user", this);
		updateById = new IntegerExpression("updateBy.Id", this);
		updateBy = new AssociationExpression("updateBy", this);
		topicContentId = new IntegerExpression("topicContent.Id", this);
		topicContent = new AssociationExpression("topicContent", this);
	}

	public TWPublisherUpdateCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublisherUpdate.class));
	}

	public TWPublisherUpdateCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWPublisherUpdate uniqueTWPublisherUpdate() {
		// A single-row read; code that can match several updates, such as all unread ones for a
		// user, should use listTWPublisherUpdate.
		return (TWPublisherUpdate) super.uniqueResult();
	}

	public TWPublisherUpdate[] listTWPublisherUpdate() {
		java.util.List list = super.list();
		// The array is sized to the list, so the cast holds; no match gives an empty array, never
		// null.
		return (TWPublisherUpdate[]) list.toArray(new TWPublisherUpdate[list.size()]);
	}
}
