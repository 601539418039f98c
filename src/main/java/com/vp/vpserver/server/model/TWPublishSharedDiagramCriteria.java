/*
 * Builds a query over TWPublishSharedDiagram rows, with one expression per column and association,
 * restricted in the constructor to the current organization. Joins to the diagram or to the viewer
 * go through the create methods, and results come back as one object or a typed array.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.TimestampExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWPublishSharedDiagram, limited to the current organization.
 */
public class TWPublishSharedDiagramCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression sharedBy;
	public final TimestampExpression sharedAt;
	public final TimestampExpression lastVisitedAt;
	public final IntegerExpression postedCount;
	public final IntegerExpression orgId;
	public final IntegerExpression publishDiagramId;
	public final AssociationExpression publishDiagram;
	public final IntegerExpression sharedToId;
	public final AssociationExpression sharedTo;

	public TWPublishSharedDiagramCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		sharedBy = new IntegerExpression("sharedBy", this);
		sharedAt = new TimestampExpression("sharedAt", this);
		lastVisitedAt = new TimestampExpression("lastVisitedAt", this);
		postedCount = new IntegerExpression("postedCount", this);
		orgId = new IntegerExpression("orgId", this);
		// This is set before any caller condition, so every query from this instance is limited to
		// the current organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Filters on the diagram's Id through the association path, without needing a join
		// criteria.
		publishDiagramId = new IntegerExpression("publishDiagram.Id", this);
		publishDiagram = new AssociationExpression("publishDiagram", this);
		sharedToId = new IntegerExpression("sharedTo.Id", this);
		sharedTo = new AssociationExpression("sharedTo", this);
	}

	public TWPublishSharedDiagramCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublishSharedDiagram.class));
	}

	public TWPublishSharedDiagramCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * The returned TWPublishDiagramCriteria adds its own orgId restriction in its constructor, so
	 * the joined diagram must also belong to the current organization.
	 */
	public TWPublishDiagramCriteria createPublishDiagramCriteria() {
		return new TWPublishDiagramCriteria(createCriteria("publishDiagram"));
	}

	public TWPublisherViewerCriteria createSharedToCriteria() {
		return new TWPublisherViewerCriteria(createCriteria("sharedTo"));
	}

	public TWPublishSharedDiagram uniqueTWPublishSharedDiagram() {
		return (TWPublishSharedDiagram) super.uniqueResult();
	}

	public TWPublishSharedDiagram[] listTWPublishSharedDiagram() {
		// An empty result gives a zero-length array.
		java.util.List list = super.list();
		return (TWPublishSharedDiagram[]) list.toArray(new TWPublishSharedDiagram[list.size()]);
	}
}
