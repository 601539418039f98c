/*
 * Builds typed conditions over VPRole, one expression per mapped property plus a collection
 * expression for its users, and returns a single role or an array. Every constructor path ends in
 * the Criteria constructor, which adds the current-organization match, so roles of other
 * organizations are filtered out of its results.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on VPRole, limited to the current organization as VPRoleDetachedCriteria is.
 */
public class VPRoleCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression Name;
	public final StringExpression Description;
	public final BooleanExpression SystemRole;
	public final BooleanExpression Active;
	public final BooleanExpression AdminSystem;
	public final BooleanExpression AdminRole;
	public final BooleanExpression CreateUser;
	public final BooleanExpression UpdateUser;
	public final BooleanExpression DeleteUser;
	public final BooleanExpression AccessTeamwork;
	public final BooleanExpression CreateTWProject;
	public final BooleanExpression UpdateTWProject;
	public final BooleanExpression DeleteTWProject;
	public final BooleanExpression AccessElaborview;
	public final BooleanExpression EvProjectOwner;
	public final BooleanExpression EvReviewer;
	public final IntegerExpression orgId;
	public final CollectionExpression vPUser;

	public VPRoleCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		Name = new StringExpression("Name", this);
		Description = new StringExpression("Description", this);
		SystemRole = new BooleanExpression("SystemRole", this);
		Active = new BooleanExpression("Active", this);
		AdminSystem = new BooleanExpression("AdminSystem", this);
		AdminRole = new BooleanExpression("AdminRole", this);
		CreateUser = new BooleanExpression("CreateUser", this);
		UpdateUser = new BooleanExpression("UpdateUser", this);
		DeleteUser = new BooleanExpression("DeleteUser", this);
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this);
		CreateTWProject = new BooleanExpression("CreateTWProject", this);
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this);
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this);
		AccessElaborview = new BooleanExpression("AccessElaborview", this);
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this);
		EvReviewer = new BooleanExpression("EvReviewer", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, when the criteria is built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Uses the name of VPRole's private set ORM_vPUser, not the name of its public vPUser
		// field.
		vPUser = new CollectionExpression("ORM_vPUser", this);
	}

	public VPRoleCriteria(PersistentSession session) {
		this(session.createCriteria(VPRole.class));
	}

	/**
	 * Fails with PersistentException when the database is not configured, as
	 * VPServerDesignPersistentManager.instance does.
	 */
	public VPRoleCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserCriteria createVPUserCriteria() {
		// Opens a sub-criteria over the same ORM_vPUser association, so conditions set on the
		// returned VPUserCriteria apply to the users joined to each role.
		return new VPUserCriteria(createCriteria("ORM_vPUser"));
	}

	public VPRole uniqueVPRole() {
		return (VPRole) super.uniqueResult();
	}

	public VPRole[] listVPRole() {
		java.util.List list = super.list();
		// No matching roles give a zero-length array.
		return (VPRole[]) list.toArray(new VPRole[list.size()]);
	}
}
