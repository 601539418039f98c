/*
 * Builds Hibernate criteria queries on PmMap, restricted to the current organization by the
 * constructor that every other constructor chains to. Callers add restrictions through the public
 * expressions, and listPmMap or uniquePmMap then runs the query.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;

import app.project.InstanceConfig;

/**
 * Criteria on PmMap, limited to the current organization.
 */
public class PmMapCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression mapId;
	public final ShortExpression status;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;
	public final CollectionExpression columns;
	public final CollectionExpression rows;
	public final CollectionExpression cells;

	public PmMapCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		mapId = new IntegerExpression("mapId", this);
		// status is a ShortExpression, matching the short field in PmMap.
		status = new ShortExpression("status", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read when the instance is built, not when the query runs.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The collection expressions name the private ORM_ fields, not the public columns, rows
		// and cells wrappers.
		columns = new CollectionExpression("ORM_columns", this);
		rows = new CollectionExpression("ORM_rows", this);
		cells = new CollectionExpression("ORM_cells", this);
	}

	public PmMapCriteria(PersistentSession session) {
		this(session.createCriteria(PmMap.class));
	}

	public PmMapCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public PmMap uniquePmMap() {
		return (PmMap) super.uniqueResult();
	}

	/**
	 * An empty result gives a zero-length PmMap array.
	 */
	public PmMap[] listPmMap() {
		java.util.List list = super.list();
		return (PmMap[]) list.toArray(new PmMap[list.size()]);
	}
}
