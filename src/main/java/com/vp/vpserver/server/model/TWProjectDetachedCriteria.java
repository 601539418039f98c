/*
 * Detached form of TWProjectCriteria covering TwId, UeXceler, scrum and orgId. Conditions are
 * collected without a session and run later by handing a PersistentSession to uniqueTWProject or
 * listTWProject.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Built without a session (mostly as a subquery) and limited to the organization current at
 * construction time.
 */
public class TWProjectDetachedCriteria extends AbstractORMDetachedCriteria {

	public final StringExpression TwId;

	public final BooleanExpression UeXceler;

	public final BooleanExpression scrum;

	public final IntegerExpression orgId;

	public TWProjectDetachedCriteria() {
		super(com.vp.vpserver.server.model.TWProject.class,
				com.vp.vpserver.server.model.TWProjectCriteria.class);
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		UeXceler = new BooleanExpression("UeXceler", this.getDetachedCriteria());
		scrum = new BooleanExpression("scrum", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	/**
	 * Wraps a DetachedCriteria built elsewhere, such as the association criteria that another
	 * detached criteria creates, and still adds the organization filter, so both constructors
	 * apply it.
	 */
	public TWProjectDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, com.vp.vpserver.server.model.TWProjectCriteria.class);
		TwId = new StringExpression("TwId", this.getDetachedCriteria());
		UeXceler = new BooleanExpression("UeXceler", this.getDetachedCriteria());
		scrum = new BooleanExpression("scrum", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	/**
	 * Join sub-criteria through TWProject's private membership sets; conditions on them narrow the
	 * projects this criteria returns.
	 */
	public VPUser_TWProjectDetachedCriteria createVPUser_TWProjectCriteria() {
		return new VPUser_TWProjectDetachedCriteria(createCriteria("ORM_vPUser_TWProject"));
	}

	public VPUserGroup_TWProjectDetachedCriteria createVPUserGroup_TWProjectCriteria() {
		return new VPUserGroup_TWProjectDetachedCriteria(createCriteria("ORM_vPUserGroup_TWProject"));
	}

	/**
	 * Each call binds the collected conditions to the given session and runs them; listTWProject
	 * returns a zero-length array when nothing matches.
	 */
	public TWProject uniqueTWProject(PersistentSession session) {
		return (TWProject) super.createExecutableCriteria(session).uniqueResult();
	}

	public TWProject[] listTWProject(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (TWProject[]) list.toArray(new TWProject[list.size()]);
	}
}
