/*
 * Builds queries over referenced diagram records, restricting orgId to the current organization in
 * the Criteria constructor that the other constructors reach.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxReferencedDiagram, limited to the current organization.
 */
public class UxReferencedDiagramCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression twProjectId;
	public final IntegerExpression orgId;

	public UxReferencedDiagramCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		// Matches the string project id; for example, twProjectId.eq(id) combined with the
		// organization restriction lists one project's diagrams.
		twProjectId = new StringExpression("twProjectId", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction, so the organization stays fixed for the life of this
		// criteria.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxReferencedDiagramCriteria(PersistentSession session) {
		this(session.createCriteria(UxReferencedDiagram.class));
	}

	public UxReferencedDiagramCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxReferencedDiagram uniqueUxReferencedDiagram() {
		// Casts the single matching row to UxReferencedDiagram.
		return (UxReferencedDiagram) super.uniqueResult();
	}

	public UxReferencedDiagram[] listUxReferencedDiagram() {
		java.util.List list = super.list();
		// Zero-length array when nothing matches.
		return (UxReferencedDiagram[]) list.toArray(new UxReferencedDiagram[list.size()]);
	}
}
