/*
 * Queries user stories of the current organization. It has one expression per queryable column, id
 * paths and association expressions for epic, release and sprint, and collection expressions for
 * tags, logs and references. Conditions are added on these public fields before uniqueUxUserStory
 * or listUxUserStory runs the query. Only the logs collection can also be joined as a
 * sub-criteria, through createLogsCriteria.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUserStory, limited to the current organization. epicId, releaseId and sprintId
 * compare the row ids of the associated card, release and sprint.
 */
public class UxUserStoryCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression userStoryId;
	public final StringExpression userId;
	public final StringExpression twProjectId;
	public final StringExpression name;
	public final StringExpression modelId;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	/**
	 * A ShortExpression, to match the short UxUserStory.status field.
	 */
	public final ShortExpression status;
	/**
	 * Not restricted by default: deleted stories match alongside live ones unless a condition on
	 * this expression is added.
	 */
	public final BooleanExpression deleted;
	public final BooleanExpression backlog;
	public final IntegerExpression useCaseListIndex;
	public final IntegerExpression useCaseStatementId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;
	public final IntegerExpression epicId;
	public final AssociationExpression epic;
	public final IntegerExpression releaseId;
	public final AssociationExpression release;
	public final IntegerExpression sprintId;
	public final AssociationExpression sprint;
	public final CollectionExpression Tags;
	public final CollectionExpression Logs;
	public final CollectionExpression References;

	public UxUserStoryCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		userStoryId = new IntegerExpression("userStoryId", this);
		userId = new StringExpression("userId", this);
		twProjectId = new StringExpression("twProjectId", this);
		name = new StringExpression("name", this);
		modelId = new StringExpression("modelId", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		status = new ShortExpression("status", this);
		deleted = new BooleanExpression("deleted", this);
		backlog = new BooleanExpression("backlog", this);
		useCaseListIndex = new IntegerExpression("useCaseListIndex", this);
		useCaseStatementId = new IntegerExpression("useCaseStatementId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Applied before the association and collection expressions are built. A
		// UxUserStoryCriteria created by another criteria's createUserStoryCriteria applies this
		// same restriction to the joined story rows.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The path epic.Id compares the associated ScCard's row id without a separate join; epic
		// itself is an AssociationExpression on the same association.
		epicId = new IntegerExpression("epic.Id", this);
		epic = new AssociationExpression("epic", this);
		releaseId = new IntegerExpression("release.Id", this);
		release = new AssociationExpression("release", this);
		sprintId = new IntegerExpression("sprint.Id", this);
		sprint = new AssociationExpression("sprint", this);
		// Collection properties use the ORM_ prefix of UxUserStory's private accessors, while the
		// public fields here drop it.
		Tags = new CollectionExpression("ORM_Tags", this);
		Logs = new CollectionExpression("ORM_Logs", this);
		References = new CollectionExpression("ORM_References", this);
	}

	public UxUserStoryCriteria(PersistentSession session) {
		this(session.createCriteria(UxUserStory.class));
	}

	public UxUserStoryCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUserStoryLogCriteria createLogsCriteria() {
		// Joins the ORM_Logs collection and wraps the joined criteria in UxUserStoryLogCriteria;
		// conditions on it narrow which stories this criteria returns.
		return new UxUserStoryLogCriteria(createCriteria("ORM_Logs"));
	}

	public UxUserStory uniqueUxUserStory() {
		return (UxUserStory) super.uniqueResult();
	}

	public UxUserStory[] listUxUserStory() {
		java.util.List list = super.list();
		return (UxUserStory[]) list.toArray(new UxUserStory[list.size()]);
	}
}
