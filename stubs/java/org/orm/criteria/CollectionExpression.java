/*
 * Stand-in for the ORM runtime's criteria expressions: a collection property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Adds emptiness tests on the collection property.
 */
public class CollectionExpression extends AbstractExpression {

	public CollectionExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public CollectionExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}

	public void isEmpty() {
		add(Restrictions.isEmpty(name));
	}

	public void isNotEmpty() {
		add(Restrictions.isNotEmpty(name));
	}
}
