/*
 * Builds a query over WebDiagram rows with typed expressions on its ids, status and orgId, all on
 * one Hibernate Criteria. Every constructor ends in the Criteria constructor, which adds the
 * organization condition; WebDiagramRevisionCriteria also uses that constructor for its diagram
 * join. uniqueWebDiagram and listWebDiagram run the query and cast.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on WebDiagram, limited to the current organization.
 */
public class WebDiagramCriteria extends AbstractORMCriteria {

	public final IntegerExpression diagramId;
	public final IntegerExpression projectId;
	public final StringExpression galleryId;
	public final ShortExpression status;
	public final IntegerExpression orgId;

	public WebDiagramCriteria(Criteria criteria) {
		super(criteria);
		diagramId = new IntegerExpression("diagramId", this);
		projectId = new IntegerExpression("projectId", this);
		galleryId = new StringExpression("galleryId", this);
		status = new ShortExpression("status", this);
		orgId = new IntegerExpression("orgId", this);
		// The current organization id is read once, at construction, and every query from this
		// object uses that id.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public WebDiagramCriteria(PersistentSession session) {
		this(session.createCriteria(WebDiagram.class));
	}

	public WebDiagramCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public WebDiagram uniqueWebDiagram() {
		return (WebDiagram) super.uniqueResult();
	}

	public WebDiagram[] listWebDiagram() {
		java.util.List list = super.list();
		return (WebDiagram[]) list.toArray(new WebDiagram[list.size()]);
	}
}
