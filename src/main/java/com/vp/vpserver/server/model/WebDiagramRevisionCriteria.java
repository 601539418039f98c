/*
 * Builds a query over WebDiagramRevision rows on one Hibernate Criteria, filtering by revision
 * number and by the owning diagram's row key. createDiagramCriteria opens a sub-criteria on the
 * diagram association and wraps it in WebDiagramCriteria, whose constructor puts the organization
 * condition on that join. The unique and list methods run the query and cast.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;

/**
 * Criteria on WebDiagramRevision. diagramId compares the database id (Id) of the revision's
 * diagram; createDiagramCriteria joins the diagram, limited to the current organization.
 */
public class WebDiagramRevisionCriteria extends AbstractORMCriteria {

	public final IntegerExpression diagramId;
	public final IntegerExpression revision;

	public WebDiagramRevisionCriteria(Criteria criteria) {
		super(criteria);
		// Example: for a diagram with Id 42 and diagramId 3, compare against 42.
		diagramId = new IntegerExpression("diagram.Id", this);
		revision = new IntegerExpression("revision", this);
	}

	public WebDiagramRevisionCriteria(PersistentSession session) {
		this(session.createCriteria(WebDiagramRevision.class));
	}

	public WebDiagramRevisionCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public WebDiagramCriteria createDiagramCriteria() {
		return new WebDiagramCriteria(createCriteria("diagram"));
	}

	public WebDiagramRevision uniqueWebDiagramRevision() {
		return (WebDiagramRevision) super.uniqueResult();
	}

	public WebDiagramRevision[] listWebDiagramRevision() {
		java.util.List list = super.list();
		return (WebDiagramRevision[]) list.toArray(new WebDiagramRevision[list.size()]);
	}
}
