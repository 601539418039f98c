/*
 * Builds typed query conditions over VPProcess, one expression per property, and runs them for a
 * single result or an array. Each constructor path ends in the Criteria constructor, which adds
 * the organization match before the caller can add any other condition.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on VPProcess, limited to the current organization.
 */
public class VPProcessCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression processId;
	public final StringExpression name;
	public final StringExpression typeId;
	public final StringExpression twProjectId;
	public final IntegerExpression orgId;

	public VPProcessCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		processId = new StringExpression("processId", this);
		name = new StringExpression("name", this);
		typeId = new StringExpression("typeId", this);
		twProjectId = new StringExpression("twProjectId", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here, so a criteria built before the current
		// organization changes keeps the old filter.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public VPProcessCriteria(PersistentSession session) {
		this(session.createCriteria(VPProcess.class));
	}

	public VPProcessCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPProcess uniqueVPProcess() {
		return (VPProcess) super.uniqueResult();
	}

	public VPProcess[] listVPProcess() {
		java.util.List list = super.list();
		// A query with no rows returns a zero-length array.
		return (VPProcess[]) list.toArray(new VPProcess[list.size()]);
	}
}
