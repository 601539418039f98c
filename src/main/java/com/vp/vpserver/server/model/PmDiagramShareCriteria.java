/*
 * Builds Hibernate criteria queries on PmDiagramShare. Every constructor chains to the one taking
 * a Criteria, so each instance carries the organization restriction. Callers add further
 * restrictions through the public expressions, and uniquePmDiagramShare or listPmDiagramShare then
 * runs the query.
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
 * Criteria on PmDiagramShare, limited to the current organization.
 */
public class PmDiagramShareCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression diagramId;
	public final AssociationExpression diagram;

	public PmDiagramShareCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here, so an instance kept after the current
		// organization changes still filters by the old one.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares the diagram's Id through the property path diagram.Id rather than through a
		// joined sub-criteria.
		diagramId = new IntegerExpression("diagram.Id", this);
		diagram = new AssociationExpression("diagram", this);
	}

	public PmDiagramShareCriteria(PersistentSession session) {
		this(session.createCriteria(PmDiagramShare.class));
	}

	public PmDiagramShareCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Joins the diagram association and wraps the sub-criteria so restrictions can be put on the
	 * diagram's own properties.
	 */
	public WebDiagramCriteria createDiagramCriteria() {
		return new WebDiagramCriteria(createCriteria("diagram"));
	}

	public PmDiagramShare uniquePmDiagramShare() {
		return (PmDiagramShare) super.uniqueResult();
	}

	public PmDiagramShare[] listPmDiagramShare() {
		java.util.List list = super.list();
		return (PmDiagramShare[]) list.toArray(new PmDiagramShare[list.size()]);
	}
}
