/*
 * Builds a query over WorkflowPermission rows with typed expressions on Id, workflowId,
 * viewByAssignee and orgId, all on one Hibernate Criteria. Each constructor ends in the Criteria
 * constructor, which adds the organization condition; the no-argument one takes its session from
 * VPServerDesignPersistentManager. uniqueWorkflowPermission and listWorkflowPermission run the
 * query and cast.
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
 * Criteria on WorkflowPermission, limited to the current organization.
 */
public class WorkflowPermissionCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression workflowId;
	public final BooleanExpression viewByAssignee;
	public final IntegerExpression orgId;

	public WorkflowPermissionCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		workflowId = new IntegerExpression("workflowId", this);
		viewByAssignee = new BooleanExpression("viewByAssignee", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read when the criteria are built, so later changes to the current
		// organization do not reach this object.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public WorkflowPermissionCriteria(PersistentSession session) {
		this(session.createCriteria(WorkflowPermission.class));
	}

	public WorkflowPermissionCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public WorkflowPermission uniqueWorkflowPermission() {
		return (WorkflowPermission) super.uniqueResult();
	}

	public WorkflowPermission[] listWorkflowPermission() {
		java.util.List list = super.list();
		return (WorkflowPermission[]) list.toArray(new WorkflowPermission[list.size()]);
	}
}
