/*
 * Builds Hibernate criteria queries over TWBranch rows: each public expression field is bound to
 * one mapped property, and calling its comparison methods adds a restriction to the shared
 * underlying Criteria. The no-argument constructor takes the persistent manager's session, the
 * session constructor creates a Criteria for TWBranch, and both end in the Criteria constructor.
 * That constructor sets up the fields and the organization filter before the caller can add
 * anything. uniqueTWBranch and listTWBranch then run whatever restrictions have been added.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWBranch, limited to the current organization. tWProjectId compares the id of the
 * branch's project.
 */
public class TWBranchCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression TwId;
	public final StringExpression BranchName;
	public final IntegerExpression BranchType;
	public final BooleanExpression Delete;
	public final IntegerExpression orgId;
	public final IntegerExpression tWProjectId;

	public TWBranchCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		TwId = new StringExpression("TwId", this);
		BranchName = new StringExpression("BranchName", this);
		BranchType = new IntegerExpression("BranchType", this);
		Delete = new BooleanExpression("Delete", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here, so the restriction keeps the id that was current
		// when this criteria was built, even if the current organization changes later.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		tWProjectId = new IntegerExpression("tWProject.Id", this);
	}

	public TWBranchCriteria(PersistentSession session) {
		this(session.createCriteria(TWBranch.class));
	}

	public TWBranchCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWProjectCriteria createTWProjectCriteria() {
		return new TWProjectCriteria(createCriteria("tWProject"));
	}

	public TWBranch uniqueTWBranch() {
		return (TWBranch) super.uniqueResult();
	}

	public TWBranch[] listTWBranch() {
		java.util.List list = super.list();
		return (TWBranch[]) list.toArray(new TWBranch[list.size()]);
	}
}
