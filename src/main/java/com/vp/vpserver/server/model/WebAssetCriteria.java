/*
 * Builds a query over WebAsset rows, with one typed expression per filterable property, all on a
 * single Hibernate Criteria. The no-argument constructor gets a session from
 * VPServerDesignPersistentManager, and the session constructor creates the Criteria. Both end in
 * the Criteria constructor, which adds the organization condition before returning. uniqueWebAsset
 * and listWebAsset then run the query and cast the rows.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on WebAsset, limited to the current organization.
 */
public class WebAssetCriteria extends AbstractORMCriteria {

	public final StringExpression assetId;
	public final StringExpression parentId;
	public final StringExpression type;
	public final StringExpression contentType;
	public final BooleanExpression isPublic;
	public final LongExpression lastModified;
	public final StringExpression source;
	public final StringExpression sourceId;
	public final StringExpression hash;
	public final IntegerExpression orgId;

	public WebAssetCriteria(Criteria criteria) {
		super(criteria);
		assetId = new StringExpression("assetId", this);
		parentId = new StringExpression("parentId", this);
		type = new StringExpression("type", this);
		contentType = new StringExpression("contentType", this);
		isPublic = new BooleanExpression("isPublic", this);
		lastModified = new LongExpression("lastModified", this);
		source = new StringExpression("source", this);
		sourceId = new StringExpression("sourceId", this);
		hash = new StringExpression("hash", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here, so a criteria object keeps the id that was
		// current when it was built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public WebAssetCriteria(PersistentSession session) {
		this(session.createCriteria(WebAsset.class));
	}

	/**
	 * Passes on the PersistentException that the manager's getSession may throw.
	 */
	public WebAssetCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public WebAsset uniqueWebAsset() {
		return (WebAsset) super.uniqueResult();
	}

	public WebAsset[] listWebAsset() {
		java.util.List list = super.list();
		return (WebAsset[]) list.toArray(new WebAsset[list.size()]);
	}
}
