/*
 * Builds VPUserInfo queries without a session, so they can be set up ahead of time and then run
 * against any session passed in. Both constructors let the base class create the detached criteria
 * and then bind the same nine property expressions to it. Conditions are added through those
 * expressions, and uniqueVPUserInfo or listVPUserInfo binds the query to the session and runs it.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

/**
 * Built without a session and bound to one only in uniqueVPUserInfo or listVPUserInfo.
 */
public class VPUserInfoDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression userInfoId;
	public final StringExpression name;
	public final StringExpression email;
	public final BooleanExpression active;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final StringExpression googleId;

	public VPUserInfoDetachedCriteria() {
		// Roots the query at VPUserInfo and also gives the base class the session-bound
		// VPUserInfoCriteria class.
		super(VPUserInfo.class, VPUserInfoCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		userInfoId = new IntegerExpression("userInfoId", this.getDetachedCriteria());
		name = new StringExpression("name", this.getDetachedCriteria());
		email = new StringExpression("email", this.getDetachedCriteria());
		active = new BooleanExpression("active", this.getDetachedCriteria());
		vpId = new StringExpression("vpId", this.getDetachedCriteria());
		baggageId = new StringExpression("baggageId", this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		googleId = new StringExpression("googleId", this.getDetachedCriteria());
	}

	/**
	 * Wraps an existing DetachedCriteria. Its expression list copies the no-argument
	 * constructor's, so a property added to one constructor must be added to the other.
	 */
	public VPUserInfoDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, VPUserInfoCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		userInfoId = new IntegerExpression("userInfoId", this.getDetachedCriteria());
		name = new StringExpression("name", this.getDetachedCriteria());
		email = new StringExpression("email", this.getDetachedCriteria());
		active = new BooleanExpression("active", this.getDetachedCriteria());
		vpId = new StringExpression("vpId", this.getDetachedCriteria());
		baggageId = new StringExpression("baggageId", this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		googleId = new StringExpression("googleId", this.getDetachedCriteria());
	}

	public VPUserInfo uniqueVPUserInfo(PersistentSession session) {
		// Binds to the given session only for this call; nothing here stores the session.
		return (VPUserInfo) super.createExecutableCriteria(session).uniqueResult();
	}

	public VPUserInfo[] listVPUserInfo(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		// An empty result gives a zero-length array, not null.
		return (VPUserInfo[]) list.toArray(new VPUserInfo[list.size()]);
	}
}
