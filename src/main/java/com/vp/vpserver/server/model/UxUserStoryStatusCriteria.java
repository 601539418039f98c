/*
 * Query builder for statuses. The Criteria constructor binds one typed expression per persisted
 * property to this query and restricts orgId. The two other constructors only supply that
 * Criteria, from a given session or the manager's session, and the result methods run it.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUserStoryStatus, limited to the current organization.
 */
public class UxUserStoryStatusCriteria extends AbstractORMCriteria {

	/**
	 * Each string below is the entity property name; renaming a field in UxUserStoryStatus without
	 * changing its string here makes the query fail when it runs.
	 */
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

	public UxUserStoryStatusCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		statusId = new ShortExpression("statusId", this);
		twProjectId = new StringExpression("twProjectId", this);
		name = new StringExpression("name", this);
		description = new StringExpression("description", this);
		fgColor = new StringExpression("fgColor", this);
		bgColor = new StringExpression("bgColor", this);
		allConfirmationsCompleted = new BooleanExpression("allConfirmationsCompleted", this);
		readOnlyExceptConfirmations = new BooleanExpression("readOnlyExceptConfirmations", this);
		readOnly = new BooleanExpression("readOnly", this);
		projectListIndex = new IntegerExpression("projectListIndex", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Uses the organization current when the criteria is built, not when it is executed; every
		// constructor path ends here, so no instance lacks the filter.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxUserStoryStatusCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStoryStatus.class));
	}

	/**
	 * Uses the session held by VPServerDesignPersistentManager; getting it can throw
	 * PersistentException, which only this constructor declares.
	 */
	public UxUserStoryStatusCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryStatus uniqueUxUserStoryStatus() {
		return (UxUserStoryStatus) super.uniqueResult();
	}

	/**
	 * The array is sized to the list, so toArray fills and returns it; no match gives an empty
	 * array, not null.
	 */
	public UxUserStoryStatus[] listUxUserStoryStatus() {
		java.util.List list = super.list();
		return (UxUserStoryStatus[]) list.toArray(new UxUserStoryStatus[list.size()]);
	}
}
