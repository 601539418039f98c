/*
 * Queries conversation items of the current organization by row id, conversationId or owning
 * story, returning one UxUserStoryConversation or an array of them.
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
 * Criteria on UxUserStoryConversation, limited to the current organization.
 */
public class UxUserStoryConversationCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression conversationId;
	public final IntegerExpression orgId;
	public final IntegerExpression userStoryId;
	public final AssociationExpression userStory;

	public UxUserStoryConversationCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		conversationId = new IntegerExpression("conversationId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares the owning story's row Id, so to list one story's items a caller passes
		// UxUserStory.getId, not getUserStoryId. For example, userStoryId.eq(story.getId()) with a
		// story whose Id is 42 matches rows whose userStory has Id 42.
		userStoryId = new IntegerExpression("userStory.Id", this);
		userStory = new AssociationExpression("userStory", this);
	}

	public UxUserStoryConversationCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStoryConversation.class));
	}

	public UxUserStoryConversationCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryCriteria createUserStoryCriteria() {
		// Returns a UxUserStoryCriteria over the joined story. Its constructor adds orgId.eq on
		// that join, so the story must also belong to the current organization.
		return new UxUserStoryCriteria(createCriteria("userStory"));
	}

	public UxUserStoryConversation uniqueUxUserStoryConversation() {
		return (UxUserStoryConversation) super.uniqueResult();
	}

	public UxUserStoryConversation[] listUxUserStoryConversation() {
		java.util.List list = super.list();
		return (UxUserStoryConversation[]) list.toArray(new UxUserStoryConversation[list.size()]);
	}
}
