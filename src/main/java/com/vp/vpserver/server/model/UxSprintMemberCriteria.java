/*
 * Queries UxSprintMember rows of the current organization, either on their own or, through
 * UxSprintMemberUserStoryCriteria.createSprintMemberCriteria, as the joined side of a
 * sprint-member and user-story link.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxSprintMember, limited to the current organization.
 */
public class UxSprintMemberCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;

	public UxSprintMemberCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxSprintMemberCriteria(PersistentSession session) {
		this(session.createCriteria(UxSprintMember.class));
	}

	public UxSprintMemberCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * The cast needs a criteria whose results are UxSprintMember rows. The session and no-argument
	 * constructors root the criteria at UxSprintMember, which gives that.
	 */
	public UxSprintMember uniqueUxSprintMember() {
		return (UxSprintMember) super.uniqueResult();
	}

	public UxSprintMember[] listUxSprintMember() {
		java.util.List list = super.list();
		return (UxSprintMember[]) list.toArray(new UxSprintMember[list.size()]);
	}
}
