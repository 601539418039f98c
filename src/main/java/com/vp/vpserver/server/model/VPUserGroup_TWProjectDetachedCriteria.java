/*
 * Builds VPUserGroup_TWProject queries without a session, so they can be prepared ahead of time
 * and run later. Each constructor lets the base class set up the detached criteria, then binds one
 * expression per property to it. Conditions are added through those expressions, and
 * uniqueVPUserGroup_TWProject or listVPUserGroup_TWProject binds the query to a given session and
 * runs it. The create...Criteria methods open detached sub-criteria along the group, project and
 * branch associations.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;

/**
 * Built without a session and bound to one only in uniqueVPUserGroup_TWProject or listVPUserGroup_TWProject.
 */
public class VPUserGroup_TWProjectDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final BooleanExpression UpdateProject;
	public final IntegerExpression vPUserGroupId;
	public final AssociationExpression vPUserGroup;
	public final IntegerExpression tWProjectId;
	public final AssociationExpression tWProject;
	public final IntegerExpression tWBranchId;
	public final AssociationExpression tWBranch;

	public VPUserGroup_TWProjectDetachedCriteria() {
		// Roots the query at VPUserGroup_TWProject and also hands the base class the matching
		// session-bound criteria class.
		super(VPUserGroup_TWProject.class, VPUserGroup_TWProjectCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		UpdateProject = new BooleanExpression("UpdateProject", this.getDetachedCriteria());
		vPUserGroupId = new IntegerExpression("vPUserGroup.Id", this.getDetachedCriteria());
		vPUserGroup = new AssociationExpression("vPUserGroup", this.getDetachedCriteria());
		tWProjectId = new IntegerExpression("tWProject.Id", this.getDetachedCriteria());
		tWProject = new AssociationExpression("tWProject", this.getDetachedCriteria());
		tWBranchId = new IntegerExpression("tWBranch.Id", this.getDetachedCriteria());
		tWBranch = new AssociationExpression("tWBranch", this.getDetachedCriteria());
	}

	/**
	 * Wraps an existing DetachedCriteria, such as a sub-criteria opened from another detached
	 * criteria. It repeats the no-argument constructor's expression list, so a new property must
	 * be added to both constructors.
	 */
	public VPUserGroup_TWProjectDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, VPUserGroup_TWProjectCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		UpdateProject = new BooleanExpression("UpdateProject", this.getDetachedCriteria());
		vPUserGroupId = new IntegerExpression("vPUserGroup.Id", this.getDetachedCriteria());
		vPUserGroup = new AssociationExpression("vPUserGroup", this.getDetachedCriteria());
		tWProjectId = new IntegerExpression("tWProject.Id", this.getDetachedCriteria());
		tWProject = new AssociationExpression("tWProject", this.getDetachedCriteria());
		tWBranchId = new IntegerExpression("tWBranch.Id", this.getDetachedCriteria());
		tWBranch = new AssociationExpression("tWBranch", this.getDetachedCriteria());
	}

	public VPUserGroupDetachedCriteria createVPUserGroupCriteria() {
		// Wraps the sub-criteria for the vPUserGroup association in VPUserGroupDetachedCriteria,
		// so conditions set on it apply to the joined group rather than to the membership.
		return new VPUserGroupDetachedCriteria(createCriteria("vPUserGroup"));
	}

	public TWProjectDetachedCriteria createTWProjectCriteria() {
		return new TWProjectDetachedCriteria(createCriteria("tWProject"));
	}

	public TWBranchDetachedCriteria createTWBranchCriteria() {
		return new TWBranchDetachedCriteria(createCriteria("tWBranch"));
	}

	public VPUserGroup_TWProject uniqueVPUserGroup_TWProject(PersistentSession session) {
		// Binds to the given session only for this call; the detached query itself keeps no
		// session.
		return (VPUserGroup_TWProject) super.createExecutableCriteria(session).uniqueResult();
	}

	public VPUserGroup_TWProject[] listVPUserGroup_TWProject(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		// An empty result gives a zero-length array rather than null.
		return (VPUserGroup_TWProject[]) list.toArray(new VPUserGroup_TWProject[list.size()]);
	}
}
