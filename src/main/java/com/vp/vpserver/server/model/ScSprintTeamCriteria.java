/*
 * Queries ScSprintTeam rows of the current organization, exposing only the ids, the org and the
 * sprint link; vpId, milestoneId and the other properties have no expression here.
 * createSprintCriteria opens a joined criteria on the sprint association. Restrictions on sprint
 * properties then narrow which sprint teams the outer query returns.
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
 * Criteria on ScSprintTeam, limited to the current organization. sprintId compares the row id of
 * the sprint.
 */
public class ScSprintTeamCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression sprintTeamId;
	public final IntegerExpression orgId;
	public final IntegerExpression sprintId;
	public final AssociationExpression sprint;

	public ScSprintTeamCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		sprintTeamId = new IntegerExpression("sprintTeamId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Reads the linked sprint's row id through the association path. For example,
		// sprintId.eq(3) keeps sprint teams whose sprint has row Id 3.
		sprintId = new IntegerExpression("sprint.Id", this);
		sprint = new AssociationExpression("sprint", this);
	}

	public ScSprintTeamCriteria(PersistentSession session) {
		this(session.createCriteria(ScSprintTeam.class));
	}

	public ScSprintTeamCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxSprintCriteria createSprintCriteria() {
		// The returned criteria is a child of this one, so its restrictions narrow this query
		// rather than start a new one.
		return new UxSprintCriteria(createCriteria("sprint"));
	}

	public ScSprintTeam uniqueScSprintTeam() {
		return (ScSprintTeam) super.uniqueResult();
	}

	public ScSprintTeam[] listScSprintTeam() {
		java.util.List list = super.list();
		return (ScSprintTeam[]) list.toArray(new ScSprintTeam[list.size()]);
	}
}
