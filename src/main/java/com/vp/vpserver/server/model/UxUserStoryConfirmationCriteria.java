/*
 * Queries confirmations of the current organization by row id, confirmationId or owning story. A
 * condition on userStoryId compares the story's row id without a join. createUserStoryCriteria
 * instead joins the story and applies the story criteria's own organization restriction there as
 * well.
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
 * Criteria on UxUserStoryConfirmation, limited to the current organization.
 */
public class UxUserStoryConfirmationCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression confirmationId;
	public final IntegerExpression orgId;
	public final IntegerExpression userStoryId;
	public final AssociationExpression userStory;

	public UxUserStoryConfirmationCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		// confirmationId is the organization-level id from UxUserStoryConfirmation, separate from
		// the row Id above; name, confirmed and steps have no expression here.
		confirmationId = new IntegerExpression("confirmationId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		userStoryId = new IntegerExpression("userStory.Id", this);
		userStory = new AssociationExpression("userStory", this);
	}

	public UxUserStoryConfirmationCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStoryConfirmation.class));
	}

	public UxUserStoryConfirmationCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryCriteria createUserStoryCriteria() {
		// The string is the association property name in UxUserStoryConfirmation and must match
		// it.
		return new UxUserStoryCriteria(createCriteria("userStory"));
	}

	public UxUserStoryConfirmation uniqueUxUserStoryConfirmation() {
		return (UxUserStoryConfirmation) super.uniqueResult();
	}

	public UxUserStoryConfirmation[] listUxUserStoryConfirmation() {
		java.util.List list = super.list();
		return (UxUserStoryConfirmation[]) list.toArray(new UxUserStoryConfirmation[list.size()]);
	}
}
