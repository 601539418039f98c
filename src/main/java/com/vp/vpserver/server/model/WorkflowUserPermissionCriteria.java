/*
 * Builds a query over WorkflowUserPermission rows with one typed expression per property, all on a
 * single Hibernate Criteria. Every constructor ends in the Criteria constructor, which adds the
 * organization condition before a caller adds anything. The no-argument constructor takes its
 * session from VPServerDesignPersistentManager. uniqueWorkflowUserPermission and
 * listWorkflowUserPermission run the query and cast the rows.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on WorkflowUserPermission, limited to the current organization.
 */
public class WorkflowUserPermissionCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression workflowId;
	/**
	 * Comparing userInfoId or userGroupId to a value never matches rows where that column is null,
	 * as SQL equality does not match null. A grant held by a group has a null userInfoId, so a
	 * filter on a user id misses it.
	 */
	public final IntegerExpression userInfoId;
	public final IntegerExpression userGroupId;
	public final BooleanExpression owner;
	public final BooleanExpression edit;
	public final BooleanExpression view;
	public final BooleanExpression initiate;
	public final IntegerExpression orgId;

	public WorkflowUserPermissionCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		workflowId = new IntegerExpression("workflowId", this);
		userInfoId = new IntegerExpression("userInfoId", this);
		userGroupId = new IntegerExpression("userGroupId", this);
		owner = new BooleanExpression("owner", this);
		edit = new BooleanExpression("edit", this);
		view = new BooleanExpression("view", this);
		initiate = new BooleanExpression("initiate", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public WorkflowUserPermissionCriteria(PersistentSession session) {
		this(session.createCriteria(WorkflowUserPermission.class));
	}

	public WorkflowUserPermissionCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public WorkflowUserPermission uniqueWorkflowUserPermission() {
		return (WorkflowUserPermission) super.uniqueResult();
	}

	public WorkflowUserPermission[] listWorkflowUserPermission() {
		java.util.List list = super.list();
		return (WorkflowUserPermission[]) list.toArray(new WorkflowUserPermission[list.size()]);
	}
}
