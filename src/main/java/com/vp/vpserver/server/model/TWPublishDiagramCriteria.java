/*
 * Builds a query over TWPublishDiagram rows. The constructor creates one expression per property,
 * association and child set, and it restricts orgId to the current organization before any caller
 * condition is added. Callers add conditions through the public expressions, join to the project
 * or branch with the create methods, and read results either as one object or as a typed array.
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
 * Criteria on TWPublishDiagram, limited to the current organization.
 */
public class TWPublishDiagramCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression diagramId;
	public final StringExpression name;
	public final StringExpression vpId;
	public final StringExpression vpWireframeStateId;
	public final StringExpression type;
	public final TimestampExpression lastModifiedAt;
	public final StringExpression lastModifiedByUserName;
	public final IntegerExpression shareLayerOption;
	public final IntegerExpression orgId;
	public final IntegerExpression projectId;
	public final AssociationExpression project;
	public final IntegerExpression branchId;
	public final AssociationExpression branch;
	public final CollectionExpression shared;
	public final CollectionExpression layers;

	public TWPublishDiagramCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		diagramId = new IntegerExpression("diagramId", this);
		name = new StringExpression("name", this);
		vpId = new StringExpression("vpId", this);
		vpWireframeStateId = new StringExpression("vpWireframeStateId", this);
		type = new StringExpression("type", this);
		lastModifiedAt = new TimestampExpression("lastModifiedAt", this);
		lastModifiedByUserName = new StringExpression("lastModifiedByUserName", this);
		shareLayerOption = new IntegerExpression("shareLayerOption", this);
		orgId = new IntegerExpression("orgId", this);
		// This is applied in the constructor, so every instance only matches diagrams of the
		// current organization. That includes an instance built on a sub-criteria by
		// TWPublishSharedDiagramCriteria.createPublishDiagramCriteria.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The dotted path compares the associated project's Id directly, without calling
		// createProjectCriteria.
		projectId = new IntegerExpression("project.Id", this);
		project = new AssociationExpression("project", this);
		branchId = new IntegerExpression("branch.Id", this);
		branch = new AssociationExpression("branch", this);
		// Names the private ORM_shared property, not the public shared wrapper, so these strings
		// must track the private accessors.
		shared = new CollectionExpression("ORM_shared", this);
		layers = new CollectionExpression("ORM_layers", this);
	}

	public TWPublishDiagramCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublishDiagram.class));
	}

	/**
	 * Uses the session of VPServerDesignPersistentManager.instance(); if getting that session
	 * fails, the failure surfaces as PersistentException.
	 */
	public TWPublishDiagramCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWProjectCriteria createProjectCriteria() {
		return new TWProjectCriteria(createCriteria("project"));
	}

	public TWBranchCriteria createBranchCriteria() {
		return new TWBranchCriteria(createCriteria("branch"));
	}

	public TWPublishDiagram uniqueTWPublishDiagram() {
		return (TWPublishDiagram) super.uniqueResult();
	}

	public TWPublishDiagram[] listTWPublishDiagram() {
		java.util.List list = super.list();
		// Copies the raw list into an array sized to list.size(), so a query with no match gives
		// an empty array rather than null.
		return (TWPublishDiagram[]) list.toArray(new TWPublishDiagram[list.size()]);
	}
}
