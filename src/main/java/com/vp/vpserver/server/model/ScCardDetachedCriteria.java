/*
 * Detached criteria on ScCard that mirror ScCardCriteria's expressions but attach them to a
 * Hibernate DetachedCriteria, so the query can be built without a session. uniqueScCard and
 * listScCard create an executable criteria on the session they are given and run it. Unlike
 * ScCardCriteria, it builds no sub-criteria for parent or sendFrom.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Detached criteria on ScCard (a subquery), limited to the current organization.
 */
public class ScCardDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression cardId;
	public final IntegerExpression projectId;
	public final StringExpression name;
	public final ShortExpression cardType;
	public final IntegerExpression status;
	public final IntegerExpression listIndex;
	public final BooleanExpression defaultCard;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;
	public final IntegerExpression parentId;
	public final AssociationExpression parent;
	public final IntegerExpression releaseId;
	public final AssociationExpression release;
	public final IntegerExpression sendFromId;
	public final AssociationExpression sendFrom;
	public final CollectionExpression childCards;

	public ScCardDetachedCriteria() {
		// Passes the entity class and ScCardCriteria.class to the base class, both written with
		// their full package names.
		super(com.vp.vpserver.server.model.ScCard.class,
				com.vp.vpserver.server.model.ScCardCriteria.class);
		// Every expression takes getDetachedCriteria() rather than this, so restrictions go onto
		// the wrapped DetachedCriteria.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		cardId = new IntegerExpression("cardId", this.getDetachedCriteria());
		projectId = new IntegerExpression("projectId", this.getDetachedCriteria());
		name = new StringExpression("name", this.getDetachedCriteria());
		cardType = new ShortExpression("cardType", this.getDetachedCriteria());
		status = new IntegerExpression("status", this.getDetachedCriteria());
		listIndex = new IntegerExpression("listIndex", this.getDetachedCriteria());
		defaultCard = new BooleanExpression("defaultCard", this.getDetachedCriteria());
		vpId = new StringExpression("vpId", this.getDetachedCriteria());
		baggageId = new StringExpression("baggageId", this.getDetachedCriteria());
		modifiedAt = new LongExpression("modifiedAt", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		// The organization id is read at construction, so an instance built once and reused keeps
		// the organization that was current when it was built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// parentId compares the parent's row id, the value getORMID() returns, so
		// parentId.eq(card.getORMID()) selects that card's children.
		parentId = new IntegerExpression("parent.Id", this.getDetachedCriteria());
		parent = new AssociationExpression("parent", this.getDetachedCriteria());
		releaseId = new IntegerExpression("release.Id", this.getDetachedCriteria());
		release = new AssociationExpression("release", this.getDetachedCriteria());
		sendFromId = new IntegerExpression("sendFrom.Id", this.getDetachedCriteria());
		sendFrom = new AssociationExpression("sendFrom", this.getDetachedCriteria());
		// Names the private ORM_childCards field, not the public childCards wrapper.
		childCards = new CollectionExpression("ORM_childCards", this.getDetachedCriteria());
	}

	/**
	 * A new executable criteria is made on each call, so the same instance can be run on different
	 * sessions.
	 */
	public ScCard uniqueScCard(PersistentSession session) {
		return (ScCard) super.createExecutableCriteria(session).uniqueResult();
	}

	public ScCard[] listScCard(PersistentSession session) {
		java.util.List list = super.createExecutableCriteria(session).list();
		// An empty result gives a zero-length array.
		return (ScCard[]) list.toArray(new ScCard[list.size()]);
	}
}
