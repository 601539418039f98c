/*
 * Queries ScTeam rows of the current organization through expressions on the scalar properties.
 * Description, status and teamMembers have no expression here, so filtering on them needs a
 * criteria built some other way. Restrictions add up on one query, which runs when listScTeam or
 * uniqueScTeam is called.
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
 * Criteria on ScTeam, limited to the current organization.
 */
public class ScTeamCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression teamId;
	public final IntegerExpression projectId;
	public final StringExpression name;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public ScTeamCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		teamId = new IntegerExpression("teamId", this);
		projectId = new IntegerExpression("projectId", this);
		name = new StringExpression("name", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Every query made from this object carries this restriction, in addition to whatever the
		// caller adds.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public ScTeamCriteria(PersistentSession session) {
		this(session.createCriteria(ScTeam.class));
	}

	public ScTeamCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public ScTeam uniqueScTeam() {
		return (ScTeam) super.uniqueResult();
	}

	public ScTeam[] listScTeam() {
		java.util.List list = super.list();
		// An empty result gives an empty array, never null.
		return (ScTeam[]) list.toArray(new ScTeam[list.size()]);
	}
}
