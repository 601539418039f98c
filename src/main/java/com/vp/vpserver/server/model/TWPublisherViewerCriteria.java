/*
 * Builds Hibernate-backed queries over TWPublisherViewer, limited in the constructor to the
 * current organization. The public fields filter on the viewer's own columns, or on the Id of its
 * user, project or branch through dotted paths. The create methods open a sub-criteria on an
 * association, so conditions set on the returned criteria object apply to the linked rows. Results
 * come back as one viewer or as a typed array.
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
 * Criteria on TWPublisherViewer, limited to the current organization.
 */
public class TWPublisherViewerCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression inviteCode;
	public final TimestampExpression acceptInviteAt;
	public final IntegerExpression orgId;
	public final IntegerExpression userId;
	public final AssociationExpression user;
	public final IntegerExpression projectId;
	public final AssociationExpression project;
	public final IntegerExpression branchId;
	public final AssociationExpression branch;
	public final CollectionExpression sharedDiagrams;
	public final CollectionExpression sharedModels;

	public TWPublisherViewerCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		inviteCode = new StringExpression("inviteCode", this);
		acceptInviteAt = new TimestampExpression("acceptInviteAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Because this is set before callers add conditions, every query built from this class is
		// tied to the current organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares the linked user's Id directly; use createUserCriteria instead to filter on
		// other columns of the user.
		userId = new IntegerExpression("user.Id", this);
		user = new AssociationExpression("user", this);
		projectId = new IntegerExpression("project.Id", this);
		project = new AssociationExpression("project", this);
		branchId = new IntegerExpression("branch.Id", this);
		branch = new AssociationExpression("branch", this);
		// Uses the mapped names ORM_sharedDiagrams and ORM_sharedModels, not the public wrapper
		// field names.
		sharedDiagrams = new CollectionExpression("ORM_sharedDiagrams", this);
		sharedModels = new CollectionExpression("ORM_sharedModels", this);
	}

	public TWPublisherViewerCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublisherViewer.class));
	}

	public TWPublisherViewerCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserCriteria createUserCriteria() {
		// Opens a sub-criteria on the user association and wraps it, so conditions set on the
		// returned VPUserCriteria narrow the viewers to those whose user matches.
		return new VPUserCriteria(createCriteria("user"));
	}

	public TWProjectCriteria createProjectCriteria() {
		return new TWProjectCriteria(createCriteria("project"));
	}

	public TWBranchCriteria createBranchCriteria() {
		return new TWBranchCriteria(createCriteria("branch"));
	}

	public TWPublishSharedDiagramCriteria createSharedDiagramsCriteria() {
		// Joins through the mapped set ORM_sharedDiagrams, so a viewer is matched when any of its
		// shared diagrams meets the conditions set on the returned criteria.
		return new TWPublishSharedDiagramCriteria(createCriteria("ORM_sharedDiagrams"));
	}

	public TWPublisherViewer uniqueTWPublisherViewer() {
		// Returns null when no viewer matches; a query that can match several viewers belongs in
		// listTWPublisherViewer.
		return (TWPublisherViewer) super.uniqueResult();
	}

	public TWPublisherViewer[] listTWPublisherViewer() {
		java.util.List list = super.list();
		// The array is sized to the list so the cast holds; no match gives an empty array.
		return (TWPublisherViewer[]) list.toArray(new TWPublisherViewer[list.size()]);
	}
}
