/*
 * Queries the links between sprint members and user stories for the current organization.
 * Conditions can compare the linked rows' ids directly. Alternatively, createUserStoryCriteria and
 * createSprintMemberCriteria join the associated table and return a criteria for it that carries
 * its own organization restriction, so both sides of the join must belong to the current
 * organization.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.IntegerExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxSprintMemberUserStory, limited to the current organization.
 */
public class UxSprintMemberUserStoryCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final IntegerExpression userStoryId;
	public final AssociationExpression userStory;
	public final IntegerExpression sprintMemberId;
	public final AssociationExpression sprintMember;

	public UxSprintMemberUserStoryCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The path userStory.Id compares the linked story's row Id, not its userStoryId, so
		// callers pass UxUserStory.getId values.
		userStoryId = new IntegerExpression("userStory.Id", this);
		userStory = new AssociationExpression("userStory", this);
		sprintMemberId = new IntegerExpression("sprintMember.Id", this);
		sprintMember = new AssociationExpression("sprintMember", this);
	}

	public UxSprintMemberUserStoryCriteria(PersistentSession session) {
		this(session.createCriteria(UxSprintMemberUserStory.class));
	}

	public UxSprintMemberUserStoryCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryCriteria createUserStoryCriteria() {
		// Joins the userStory association. The UxUserStoryCriteria constructor adds its orgId
		// restriction to this joined criteria, and conditions set on it narrow the links this
		// criteria returns.
		return new UxUserStoryCriteria(createCriteria("userStory"));
	}

	public UxSprintMemberCriteria createSprintMemberCriteria() {
		return new UxSprintMemberCriteria(createCriteria("sprintMember"));
	}

	public UxSprintMemberUserStory uniqueUxSprintMemberUserStory() {
		return (UxSprintMemberUserStory) super.uniqueResult();
	}

	public UxSprintMemberUserStory[] listUxSprintMemberUserStory() {
		java.util.List list = super.list();
		return (UxSprintMemberUserStory[]) list.toArray(new UxSprintMemberUserStory[list.size()]);
	}
}
