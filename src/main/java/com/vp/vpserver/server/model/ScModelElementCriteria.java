/*
 * Builds and runs ORM queries over ScModelElement rows. Each public expression adds a restriction
 * on the property of the same name, and the constructor adds the organization restriction before
 * any caller restriction. So every list or unique call returns only rows of the organization that
 * was current when the criteria was made. The two shorter constructors differ only in where the
 * session comes from.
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
 * Criteria on ScModelElement, limited to the current organization.
 */
public class ScModelElementCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression name;
	public final StringExpression vpId;
	public final StringExpression modelType;
	public final IntegerExpression vppRevision;
	public final IntegerExpression orgId;

	public ScModelElementCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		name = new StringExpression("name", this);
		vpId = new StringExpression("vpId", this);
		modelType = new StringExpression("modelType", this);
		vppRevision = new IntegerExpression("vppRevision", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization is read once, here at construction. A criteria kept across a change of
		// organization still filters on the old one.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public ScModelElementCriteria(PersistentSession session) {
		this(session.createCriteria(ScModelElement.class));
	}

	public ScModelElementCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public ScModelElement uniqueScModelElement() {
		return (ScModelElement) super.uniqueResult();
	}

	public ScModelElement[] listScModelElement() {
		java.util.List list = super.list();
		return (ScModelElement[]) list.toArray(new ScModelElement[list.size()]);
	}
}
