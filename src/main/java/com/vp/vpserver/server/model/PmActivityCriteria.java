/*
 * Builds queries over PmActivity rows. Each public expression field names one mapped property, and
 * calling a method such as eq on it restricts this criteria. The constructors chain from the
 * no-argument one, which takes the thread's persistent session, through one taking a session, down
 * to the one taking a Hibernate Criteria. Every path therefore reaches the constructor that
 * applies the organization filter.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on PmActivity, limited to the current organization.
 */
public class PmActivityCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression activityId;
	public final StringExpression name;
	public final StringExpression author;
	public final StringExpression category;
	public final StringExpression description;
	public final StringExpression activityType;
	public final StringExpression filePath;
	public final ShortExpression visibility;
	public final ShortExpression availableType;
	public final LongExpression lastUpdatedAt;
	public final IntegerExpression orgId;

	public PmActivityCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		activityId = new StringExpression("activityId", this);
		name = new StringExpression("name", this);
		author = new StringExpression("author", this);
		category = new StringExpression("category", this);
		description = new StringExpression("description", this);
		activityType = new StringExpression("activityType", this);
		filePath = new StringExpression("filePath", this);
		visibility = new ShortExpression("visibility", this);
		availableType = new ShortExpression("availableType", this);
		lastUpdatedAt = new LongExpression("lastUpdatedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, at construction, so every lookup through this object
		// is scoped to that one organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public PmActivityCriteria(PersistentSession session) {
		this(session.createCriteria(PmActivity.class));
	}

	public PmActivityCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Hibernate's uniqueResult returns null when no row matches and fails when more than one does.
	 */
	public PmActivity uniquePmActivity() {
		return (PmActivity) super.uniqueResult();
	}

	public PmActivity[] listPmActivity() {
		// Copied into an array sized to the list, so an empty result gives an empty array, not
		// null.
		java.util.List list = super.list();
		return (PmActivity[]) list.toArray(new PmActivity[list.size()]);
	}
}
