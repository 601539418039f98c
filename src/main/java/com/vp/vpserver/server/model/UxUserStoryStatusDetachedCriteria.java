/*
 * Builds a status query without a session. The constructor binds every expression to the detached
 * criteria and adds the organization filter. The query runs only when a session is passed to one
 * of the result methods, which turn it into an executable criteria for that session.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Detached criteria on UxUserStoryStatus (a subquery), limited to the current organization.
 */
public class UxUserStoryStatusDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final ShortExpression statusId;
	public final StringExpression twProjectId;
	public final StringExpression name;
	public final StringExpression description;
	public final StringExpression fgColor;
	public final StringExpression bgColor;
	public final BooleanExpression allConfirmationsCompleted;
	public final BooleanExpression readOnlyExceptConfirmations;
	public final BooleanExpression readOnly;
	public final IntegerExpression projectListIndex;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public UxUserStoryStatusDetachedCriteria() {
		super(com.vp.vpserver.server.model.UxUserStoryStatus.class,
				com.vp.vpserver.server.model.UxUserStoryStatusCriteria.class);
		// Each expression is bound to getDetachedCriteria(), so restrictions made through these
		// fields land on the detached query that createExecutableCriteria later binds to a
		// session.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		statusId = new ShortExpression("statusId", this.getDetachedCriteria());
		twProjectId = new StringExpression("twProjectId", this.getDetachedCriteria());
		name = new StringExpression("name", this.getDetachedCriteria());
		description = new StringExpression("description", this.getDetachedCriteria());
		fgColor = new StringExpression("fgColor", this.getDetachedCriteria());
		bgColor = new StringExpression("bgColor", this.getDetachedCriteria());
		allConfirmationsCompleted = new BooleanExpression("allConfirmationsCompleted",
				this.getDetachedCriteria());
		readOnlyExceptConfirmations = new BooleanExpression("readOnlyExceptConfirmations",
				this.getDetachedCriteria());
		readOnly = new BooleanExpression("readOnly", this.getDetachedCriteria());
		projectListIndex = new IntegerExpression("projectListIndex", this.getDetachedCriteria());
		vpId = new StringExpression("vpId", this.getDetachedCriteria());
		baggageId = new StringExpression("baggageId", this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// The organization id is taken when this object is constructed; if the object is kept and
		// run after the current organization changes, it still filters on the old id.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	/**
	 * Binds the stored restrictions to the given session and returns its single match cast to a
	 * status.
	 */
	public UxUserStoryStatus uniqueUxUserStoryStatus(PersistentSession session) {
		return (UxUserStoryStatus) super.createExecutableCriteria(session).uniqueResult();
	}

	/**
	 * Each call creates a new executable criteria for the session; an empty result gives a
	 * zero-length array.
	 */
	public UxUserStoryStatus[] listUxUserStoryStatus(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		return (UxUserStoryStatus[]) list.toArray(new UxUserStoryStatus[list.size()]);
	}
}
