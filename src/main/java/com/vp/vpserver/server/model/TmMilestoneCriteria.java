/*
 * Builds Hibernate-backed queries over TmMilestone, limited in the constructor to the current
 * organization. Only six properties have filter fields, so columns such as vpId, status or
 * description cannot be filtered through this class.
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
 * Criteria on TmMilestone, limited to the current organization.
 */
public class TmMilestoneCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression milestoneId;
	public final IntegerExpression twProjectId;
	public final StringExpression name;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public TmMilestoneCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		milestoneId = new IntegerExpression("milestoneId", this);
		twProjectId = new IntegerExpression("twProjectId", this);
		name = new StringExpression("name", this);
		// A LongExpression, matching the field's Long type; a milestone that has never been
		// modified has a null modifiedAt.
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Added at construction, so TmMilestoneDAO.loadByMilestoneId only finds milestones of the
		// current organization.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TmMilestoneCriteria(PersistentSession session) {
		this(session.createCriteria(TmMilestone.class));
	}

	public TmMilestoneCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmMilestone uniqueTmMilestone() {
		// Returns null when no milestone matches, which loadByMilestoneId passes on to its
		// callers.
		return (TmMilestone) super.uniqueResult();
	}

	public TmMilestone[] listTmMilestone() {
		java.util.List list = super.list();
		return (TmMilestone[]) list.toArray(new TmMilestone[list.size()]);
	}
}
