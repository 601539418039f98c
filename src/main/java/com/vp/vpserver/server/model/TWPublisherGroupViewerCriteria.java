/*
 * Builds a query over TWPublisherGroupViewer rows. Each column and association gets an expression,
 * and orgId is pinned to the current organization in the constructor. The create methods open
 * joins to the user group, the project or the branch, and results come back as a single object or
 * a typed array.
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
 * Criteria on TWPublisherGroupViewer, limited to the current organization.
 */
public class TWPublisherGroupViewerCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression userGroupId;
	public final AssociationExpression userGroup;
	public final IntegerExpression projectId;
	public final AssociationExpression project;
	public final IntegerExpression branchId;
	public final AssociationExpression branch;

	public TWPublisherGroupViewerCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// This runs on every constructor path, since the session-based constructors delegate here,
		// so no query from this class crosses organizations.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		userGroupId = new IntegerExpression("userGroup.Id", this);
		userGroup = new AssociationExpression("userGroup", this);
		// The Id paths let a caller find the viewers of one project or branch by number, for
		// example projectId.eq(id), without a join.
		projectId = new IntegerExpression("project.Id", this);
		project = new AssociationExpression("project", this);
		branchId = new IntegerExpression("branch.Id", this);
		branch = new AssociationExpression("branch", this);
	}

	public TWPublisherGroupViewerCriteria(PersistentSession session) {
		this(session.createCriteria(TWPublisherGroupViewer.class));
	}

	public TWPublisherGroupViewerCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserGroupCriteria createUserGroupCriteria() {
		return new VPUserGroupCriteria(createCriteria("userGroup"));
	}

	public TWProjectCriteria createProjectCriteria() {
		return new TWProjectCriteria(createCriteria("project"));
	}

	public TWBranchCriteria createBranchCriteria() {
		return new TWBranchCriteria(createCriteria("branch"));
	}

	public TWPublisherGroupViewer uniqueTWPublisherGroupViewer() {
		return (TWPublisherGroupViewer) super.uniqueResult();
	}

	public TWPublisherGroupViewer[] listTWPublisherGroupViewer() {
		// An empty result gives a zero-length array rather than null.
		java.util.List list = super.list();
		return (TWPublisherGroupViewer[]) list.toArray(new TWPublisherGroupViewer[list.size()]);
	}
}
