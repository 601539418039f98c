/*
 * Builds criteria queries over TWProjectRevision on Revision, VppRevision and the owner ids, and
 * can join to the owning project or branch to add further conditions.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;

/**
 * Criteria on TWProjectRevision. tWProjectId and tWBranchId compare the ids of the revision's
 * trunk and branch; the organization comes through those.
 */
public class TWProjectRevisionCriteria extends AbstractORMCriteria {

	public final IntegerExpression Revision;
	public final IntegerExpression VppRevision;
	public final IntegerExpression tWProjectId;
	public final IntegerExpression tWBranchId;

	/**
	 * Unlike the project and folder criteria, this constructor adds no organization filter;
	 * tWProjectId and tWBranchId compare ids only.
	 */
	public TWProjectRevisionCriteria(Criteria criteria) {
		super(criteria);
		Revision = new IntegerExpression("Revision", this);
		VppRevision = new IntegerExpression("VppRevision", this);
		tWProjectId = new IntegerExpression("tWProject.Id", this);
		tWBranchId = new IntegerExpression("tWBranch.Id", this);
	}

	public TWProjectRevisionCriteria(PersistentSession session) {
		this(session.createCriteria(TWProjectRevision.class));
	}

	public TWProjectRevisionCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * The joined TWProjectCriteria adds its own organization filter, so going through this join is
	 * what limits revisions to the current organization's projects.
	 */
	public TWProjectCriteria createTWProjectCriteria() {
		return new TWProjectCriteria(createCriteria("tWProject"));
	}

	public TWBranchCriteria createTWBranchCriteria() {
		return new TWBranchCriteria(createCriteria("tWBranch"));
	}

	public TWProjectRevision uniqueTWProjectRevision() {
		return (TWProjectRevision) super.uniqueResult();
	}

	/**
	 * An empty result gives a zero-length array.
	 */
	public TWProjectRevision[] listTWProjectRevision() {
		java.util.List list = super.list();
		return (TWProjectRevision[]) list.toArray(new TWProjectRevision[list.size()]);
	}
}
