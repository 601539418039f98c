/*
 * Builds query conditions over VPProcessType, one expression per mapped property, and returns
 * matches as a single object or an array. The no-argument constructor takes the manager's session,
 * which fails with PersistentException until connection properties are set. The session
 * constructor creates a Criteria for VPProcessType, and both paths end in the Criteria
 * constructor, which pins orgId.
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
 * Criteria on VPProcessType, limited to the current organization.
 */
public class VPProcessTypeCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression processTypeId;
	public final StringExpression name;
	public final StringExpression description;
	public final StringExpression kind;
	public final StringExpression subKind;
	public final StringExpression source;
	public final StringExpression authorProjectId;
	public final StringExpression path;
	public final IntegerExpression orgId;

	public VPProcessTypeCriteria(Criteria criteria) {
		// The parent has to be set up first, because each expression is built with this criteria
		// as its owner.
		super(criteria);
		Id = new IntegerExpression("Id", this);
		processTypeId = new StringExpression("processTypeId", this);
		name = new StringExpression("name", this);
		description = new StringExpression("description", this);
		kind = new StringExpression("kind", this);
		subKind = new StringExpression("subKind", this);
		source = new StringExpression("source", this);
		authorProjectId = new StringExpression("authorProjectId", this);
		path = new StringExpression("path", this);
		orgId = new IntegerExpression("orgId", this);
		// Reads the organization id at construction, so a criteria kept across a change of
		// organization still filters on the old one.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public VPProcessTypeCriteria(PersistentSession session) {
		this(session.createCriteria(VPProcessType.class));
	}

	public VPProcessTypeCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public VPProcessType uniqueVPProcessType() {
		return (VPProcessType) super.uniqueResult();
	}

	public VPProcessType[] listVPProcessType() {
		java.util.List list = super.list();
		return (VPProcessType[]) list.toArray(new VPProcessType[list.size()]);
	}
}
