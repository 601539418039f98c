/*
 * Queries ScRelease rows through one expression per persisted property, with the organization
 * restriction applied in the constructor. Callers add only their own restrictions before
 * listScRelease or uniqueScRelease runs the query. The no-argument constructor takes its session
 * from VPServerDesignPersistentManager and can fail with PersistentException; the others use a
 * given session or Hibernate criteria.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on ScRelease, limited to the current organization.
 */
public class ScReleaseCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	/**
	 * Filters on the release's own releaseId property. To find the release a card or user story
	 * points to, restrict Id instead, since their releaseId holds the row id.
	 */
	public final IntegerExpression releaseId;
	public final IntegerExpression projectId;
	public final StringExpression name;
	public final IntegerExpression listIndex;
	public final LongExpression releaseDate;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public ScReleaseCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		releaseId = new IntegerExpression("releaseId", this);
		projectId = new IntegerExpression("projectId", this);
		name = new StringExpression("name", this);
		listIndex = new IntegerExpression("listIndex", this);
		releaseDate = new LongExpression("releaseDate", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public ScReleaseCriteria(PersistentSession session) {
		this(session.createCriteria(ScRelease.class));
	}

	public ScReleaseCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public ScRelease uniqueScRelease() {
		return (ScRelease) super.uniqueResult();
	}

	/**
	 * An empty result gives an empty array, not null.
	 */
	public ScRelease[] listScRelease() {
		java.util.List list = super.list();
		return (ScRelease[]) list.toArray(new ScRelease[list.size()]);
	}
}
