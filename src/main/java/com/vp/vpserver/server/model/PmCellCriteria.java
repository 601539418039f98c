/*
 * Builds queries over PmCell rows, with the same constructor chain as the other criteria classes,
 * so every path applies the organization filter. map and activity test the association itself.
 * mapId and activityId reach through it to the related row's Id, and items queries the ORM_items
 * set.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on PmCell, limited to the current organization. activityId compares the row id of the
 * activity, not its activityId; use createActivityCriteria() for that.
 */
public class PmCellCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression name;
	public final IntegerExpression orgId;
	public final IntegerExpression mapId;
	public final AssociationExpression map;
	public final IntegerExpression activityId;
	public final AssociationExpression activity;
	public final CollectionExpression items;

	public PmCellCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		name = new StringExpression("name", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// A dotted path: mapId.eq(5) keeps only cells whose map row has Id 5.
		mapId = new IntegerExpression("map.Id", this);
		map = new AssociationExpression("map", this);
		activityId = new IntegerExpression("activity.Id", this);
		activity = new AssociationExpression("activity", this);
		items = new CollectionExpression("ORM_items", this);
	}

	public PmCellCriteria(PersistentSession session) {
		this(session.createCriteria(PmCell.class));
	}

	public PmCellCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Joins to the cell's activity; the returned criteria adds its own organization filter on the
	 * activity. Restrictions placed on it narrow the cells that this criteria lists.
	 */
	public PmActivityCriteria createActivityCriteria() {
		return new PmActivityCriteria(createCriteria("activity"));
	}

	public PmCell uniquePmCell() {
		return (PmCell) super.uniqueResult();
	}

	public PmCell[] listPmCell() {
		java.util.List list = super.list();
		return (PmCell[]) list.toArray(new PmCell[list.size()]);
	}
}
