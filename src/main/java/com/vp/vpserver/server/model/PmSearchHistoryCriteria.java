/*
 * Builds Hibernate criteria queries on PmSearchHistory through four property expressions. Its
 * constructors add no restriction of their own. A new instance therefore matches every entry of
 * every user until callers constrain searchByUserId or the other fields.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

/**
 * Criteria on PmSearchHistory. Entries are not limited by organization; searchByUserId
 * (a userInfoId) tells them apart.
 */
public class PmSearchHistoryCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression searchByUserId;
	public final StringExpression words;
	public final LongExpression searchAt;

	public PmSearchHistoryCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		// searchByUserId is a plain integer column, not an association, so there is no
		// sub-criteria to join.
		searchByUserId = new IntegerExpression("searchByUserId", this);
		words = new StringExpression("words", this);
		searchAt = new LongExpression("searchAt", this);
	}

	public PmSearchHistoryCriteria(PersistentSession session) {
		this(session.createCriteria(PmSearchHistory.class));
	}

	/**
	 * Takes the session from the shared persistent manager and may throw PersistentException.
	 */
	public PmSearchHistoryCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public PmSearchHistory uniquePmSearchHistory() {
		return (PmSearchHistory) super.uniqueResult();
	}

	public PmSearchHistory[] listPmSearchHistory() {
		// An empty result gives a zero-length array.
		java.util.List list = super.list();
		return (PmSearchHistory[]) list.toArray(new PmSearchHistory[list.size()]);
	}
}
