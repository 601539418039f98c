/*
 * Builds session-bound queries over VPUserInfo rows. A constructor creates the root criteria and
 * binds one expression per property to it. Conditions go through those expressions, and
 * uniqueVPUserInfo or listVPUserInfo runs the query. VPUserInfo has no associations, so there are
 * no sub-criteria methods here.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

/**
 * Criteria on VPUserInfo.
 */
public class VPUserInfoCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	/**
	 * VPUserInfoDAO.loadByUserInfoId sets an eq condition on this expression and limits the
	 * results to one before calling uniqueVPUserInfo.
	 */
	public final IntegerExpression userInfoId;
	public final StringExpression name;
	public final StringExpression email;
	public final BooleanExpression active;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final StringExpression googleId;

	public VPUserInfoCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		userInfoId = new IntegerExpression("userInfoId", this);
		name = new StringExpression("name", this);
		email = new StringExpression("email", this);
		active = new BooleanExpression("active", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		googleId = new StringExpression("googleId", this);
	}

	public VPUserInfoCriteria(PersistentSession session) {
		this(session.createCriteria(VPUserInfo.class));
	}

	/**
	 * Uses the session from the VPServerDesignPersistentManager singleton; a failure to get one
	 * surfaces as PersistentException.
	 */
	public VPUserInfoCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPUserInfo uniqueVPUserInfo() {
		return (VPUserInfo) super.uniqueResult();
	}

	public VPUserInfo[] listVPUserInfo() {
		java.util.List list = super.list();
		// An empty result gives a zero-length array rather than null.
		return (VPUserInfo[]) list.toArray(new VPUserInfo[list.size()]);
	}
}
