/*
 * Builds Hibernate criteria queries on ScCard with one expression per persisted property, plus id
 * paths for parent, release and sendFrom. Every constructor ends in the one taking a Criteria,
 * which adds the organization restriction. Sub-criteria for parent and sendFrom come from
 * createParentCriteria and createSendFromCriteria, and the query runs through uniqueScCard or
 * listScCard.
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
 * Criteria on ScCard, limited to the current organization. parentId, releaseId and sendFromId
 * compare the row ids (getORMID(), getId()) of the associated objects.
 */
public class ScCardCriteria extends AbstractORMCriteria {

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

	public ScCardCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		cardId = new IntegerExpression("cardId", this);
		projectId = new IntegerExpression("projectId", this);
		name = new StringExpression("name", this);
		cardType = new ShortExpression("cardType", this);
		status = new IntegerExpression("status", this);
		listIndex = new IntegerExpression("listIndex", this);
		defaultCard = new BooleanExpression("defaultCard", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here; restrictions added later through the public
		// fields are added alongside it.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The parent.Id path compares the parent's row id without a join; for example,
		// parentId.eq(card.getORMID()) matches that card's direct children.
		parentId = new IntegerExpression("parent.Id", this);
		parent = new AssociationExpression("parent", this);
		// releaseId compares the release's row id; no method here builds a sub-criteria for
		// release.
		releaseId = new IntegerExpression("release.Id", this);
		release = new AssociationExpression("release", this);
		sendFromId = new IntegerExpression("sendFrom.Id", this);
		sendFrom = new AssociationExpression("sendFrom", this);
		// Names the private ORM_childCards field, not the public childCards wrapper.
		childCards = new CollectionExpression("ORM_childCards", this);
	}

	public ScCardCriteria(PersistentSession session) {
		this(session.createCriteria(ScCard.class));
	}

	public ScCardCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * The returned ScCardCriteria runs its own constructor on the parent sub-criteria, so the
	 * parent is restricted to the current organization too.
	 */
	public ScCardCriteria createParentCriteria() {
		return new ScCardCriteria(createCriteria("parent"));
	}

	/**
	 * Joins sendFrom and wraps the sub-criteria in ScModelElementCriteria for restrictions on the
	 * model element.
	 */
	public ScModelElementCriteria createSendFromCriteria() {
		return new ScModelElementCriteria(createCriteria("sendFrom"));
	}

	public ScCard uniqueScCard() {
		return (ScCard) super.uniqueResult();
	}

	/**
	 * An empty result gives a zero-length array.
	 */
	public ScCard[] listScCard() {
		java.util.List list = super.list();
		return (ScCard[]) list.toArray(new ScCard[list.size()]);
	}
}
