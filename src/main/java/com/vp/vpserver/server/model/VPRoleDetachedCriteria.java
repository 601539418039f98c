/*
 * Builds detached criteria over VPRole, with one typed expression field for each mapped property
 * so callers can add restrictions before binding the criteria to a session. Both constructors
 * create the same expressions and add an orgId equality with the current organization id, so the
 * criteria stay restricted to the organization current when the object was built.
 * createVPUserCriteria descends into the role's user collection, and uniqueVPRole and listVPRole
 * attach the criteria to a session to run it.
 */
package com.vp.vpserver.server.model;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

public class VPRoleDetachedCriteria extends AbstractORMDetachedCriteria {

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

	/**
	 * Already restricted to the current organization by the constructors; further restrictions on
	 * it are combined with that one.
	 */
	public final IntegerExpression orgId;

	/**
	 * Refers to the user collection under the mapped property name "ORM_vPUser", not "vPUser".
	 */
	public final CollectionExpression vPUser;

	public VPRoleDetachedCriteria() {
		super(com.vp.vpserver.server.model.VPRole.class,
				com.vp.vpserver.server.model.VPRoleCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		Name = new StringExpression("Name", this.getDetachedCriteria());
		Description = new StringExpression("Description", this.getDetachedCriteria());
		SystemRole = new BooleanExpression("SystemRole", this.getDetachedCriteria());
		Active = new BooleanExpression("Active", this.getDetachedCriteria());
		AdminSystem = new BooleanExpression("AdminSystem", this.getDetachedCriteria());
		AdminRole = new BooleanExpression("AdminRole", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		DeleteUser = new BooleanExpression("DeleteUser", this.getDetachedCriteria());
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
		AccessElaborview = new BooleanExpression("AccessElaborview", this.getDetachedCriteria());
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this.getDetachedCriteria());
		EvReviewer = new BooleanExpression("EvReviewer", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// The organization id is read once, here; a criteria object reused after the thread's
		// current organization changes keeps its original restriction.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		vPUser = new CollectionExpression("ORM_vPUser", this.getDetachedCriteria());
	}

	/**
	 * Wraps an existing DetachedCriteria, such as a sub-criteria reached from another entity, and
	 * still adds the orgId restriction to it.
	 */
	public VPRoleDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, com.vp.vpserver.server.model.VPRoleCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		Name = new StringExpression("Name", this.getDetachedCriteria());
		Description = new StringExpression("Description", this.getDetachedCriteria());
		SystemRole = new BooleanExpression("SystemRole", this.getDetachedCriteria());
		Active = new BooleanExpression("Active", this.getDetachedCriteria());
		AdminSystem = new BooleanExpression("AdminSystem", this.getDetachedCriteria());
		AdminRole = new BooleanExpression("AdminRole", this.getDetachedCriteria());
		CreateUser = new BooleanExpression("CreateUser", this.getDetachedCriteria());
		UpdateUser = new BooleanExpression("UpdateUser", this.getDetachedCriteria());
		DeleteUser = new BooleanExpression("DeleteUser", this.getDetachedCriteria());
		AccessTeamwork = new BooleanExpression("AccessTeamwork", this.getDetachedCriteria());
		CreateTWProject = new BooleanExpression("CreateTWProject", this.getDetachedCriteria());
		UpdateTWProject = new BooleanExpression("UpdateTWProject", this.getDetachedCriteria());
		DeleteTWProject = new BooleanExpression("DeleteTWProject", this.getDetachedCriteria());
		AccessElaborview = new BooleanExpression("AccessElaborview", this.getDetachedCriteria());
		EvProjectOwner = new BooleanExpression("EvProjectOwner", this.getDetachedCriteria());
		EvReviewer = new BooleanExpression("EvReviewer", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		vPUser = new CollectionExpression("ORM_vPUser", this.getDetachedCriteria());
	}

	public VPUserDetachedCriteria createVPUserCriteria() {
		// Opens a sub-criteria on the "ORM_vPUser" association; restrictions added to the returned
		// object filter roles through their users.
		return new VPUserDetachedCriteria(createCriteria("ORM_vPUser"));
	}

	/**
	 * Binds the criteria to the given session and returns the single matching role, so it expects
	 * the restrictions to match at most one row.
	 */
	public VPRole uniqueVPRole(PersistentSession session) {
		return (VPRole) super.createExecutableCriteria(session).uniqueResult();
	}

	/**
	 * Runs the criteria on the given session and copies the result into a typed array, empty when
	 * nothing matches.
	 */
	public VPRole[] listVPRole(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (VPRole[]) list.toArray(new VPRole[list.size()]);
	}
}
