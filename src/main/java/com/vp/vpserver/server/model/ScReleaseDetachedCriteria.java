/*
 * Offers the same properties as ScReleaseCriteria, but built on a detached criteria that holds no
 * session. Restrictions are collected first, and a session is bound only when uniqueScRelease or
 * listScRelease is called. The organization restriction is fixed in the constructor like in the
 * attached criteria classes.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Detached criteria on ScRelease (a subquery), limited to the current organization.
 */
public class ScReleaseDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression releaseId;
	public final IntegerExpression projectId;
	public final StringExpression name;
	public final IntegerExpression listIndex;
	public final LongExpression releaseDate;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public ScReleaseDetachedCriteria() {
		super(com.vp.vpserver.server.model.ScRelease.class,
				com.vp.vpserver.server.model.ScReleaseCriteria.class);
		// Each expression is attached to getDetachedCriteria() rather than to this, so its
		// restrictions land on the detached query the superclass holds.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		releaseId = new IntegerExpression("releaseId", this.getDetachedCriteria());
		projectId = new IntegerExpression("projectId", this.getDetachedCriteria());
		name = new StringExpression("name", this.getDetachedCriteria());
		listIndex = new IntegerExpression("listIndex", this.getDetachedCriteria());
		releaseDate = new LongExpression("releaseDate", this.getDetachedCriteria());
		vpId = new StringExpression("vpId", this.getDetachedCriteria());
		baggageId = new StringExpression("baggageId", this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// The organization is read when this object is built, not when it is later executed in a
		// session.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public ScRelease uniqueScRelease(PersistentSession session) {
		// Each call makes a new executable criteria from the detached one, so the same object can
		// be run again, in the same session or another.
		return (ScRelease) super.createExecutableCriteria(session).uniqueResult();
	}

	public ScRelease[] listScRelease(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (ScRelease[]) list.toArray(new ScRelease[list.size()]);
	}
}
