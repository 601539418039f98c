/*
 * Builds a query on log entries. The constructor binds one expression per property and fixes the
 * organization filter, and the session constructors feed it a Hibernate criteria. The results come
 * back as a single entry or an array.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUserStoryLog, limited to the current organization.
 */
public class UxUserStoryLogCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final CollectionExpression Tags;
	public final CollectionExpression Members;

	public UxUserStoryLogCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction, so a criteria built for one organization keeps that id even
		// if the current organization changes before it runs.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		Tags = new CollectionExpression("ORM_Tags", this);
		Members = new CollectionExpression("ORM_Members", this);
	}

	public UxUserStoryLogCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStoryLog.class));
	}

	public UxUserStoryLogCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Sub-criteria joined over the tag collection; restrictions put on it narrow which log entries
	 * match.
	 */
	public UxTagCriteria createTagsCriteria() {
		return new UxTagCriteria(createCriteria("ORM_Tags"));
	}

	public VPUserInfoCriteria createMembersCriteria() {
		return new VPUserInfoCriteria(createCriteria("ORM_Members"));
	}

	public UxUserStoryLog uniqueUxUserStoryLog() {
		return (UxUserStoryLog) super.uniqueResult();
	}

	public UxUserStoryLog[] listUxUserStoryLog() {
		java.util.List list = super.list();
		return (UxUserStoryLog[]) list.toArray(new UxUserStoryLog[list.size()]);
	}
}
