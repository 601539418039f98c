/*
 * Queries ScSprintTeamMember rows of the current organization. Members can be filtered by their
 * sprint team directly through sprintTeamId, a comparison on the team's row id. Or
 * createSprintTeamCriteria joins the sprintTeam association and returns a full
 * ScSprintTeamCriteria for restrictions on the team itself.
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
 * Criteria on ScSprintTeamMember, limited to the current organization. sprintTeamId compares
 * the row id of the sprint team.
 */
public class ScSprintTeamMemberCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression sprintTeamMemberId;
	public final IntegerExpression orgId;
	public final IntegerExpression sprintTeamId;
	public final AssociationExpression sprintTeam;

	public ScSprintTeamMemberCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		sprintTeamMemberId = new IntegerExpression("sprintTeamMemberId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// For example, sprintTeamId.eq(7) keeps members whose sprint team has row Id 7, whatever
		// that team's sprintTeamId is.
		sprintTeamId = new IntegerExpression("sprintTeam.Id", this);
		sprintTeam = new AssociationExpression("sprintTeam", this);
	}

	public ScSprintTeamMemberCriteria(PersistentSession session) {
		this(session.createCriteria(ScSprintTeamMember.class));
	}

	public ScSprintTeamMemberCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public ScSprintTeamCriteria createSprintTeamCriteria() {
		// Goes through ScSprintTeamCriteria's Criteria constructor, so the joined sprint team is
		// also restricted to the current organization, on top of the member's own restriction.
		return new ScSprintTeamCriteria(createCriteria("sprintTeam"));
	}

	public ScSprintTeamMember uniqueScSprintTeamMember() {
		return (ScSprintTeamMember) super.uniqueResult();
	}

	public ScSprintTeamMember[] listScSprintTeamMember() {
		java.util.List list = super.list();
		return (ScSprintTeamMember[]) list.toArray(new ScSprintTeamMember[list.size()]);
	}
}
