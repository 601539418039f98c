/*
 * Stand-in for the ORM runtime's criteria expressions: a text property, with the pattern matches.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class StringExpression extends AbstractExpression {

	public StringExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public StringExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}

	/** A pattern with % and _ wildcards, matched case-sensitively. */
	public void like(String pattern) {
		add(Restrictions.like(name, pattern));
	}

	/** A pattern with % and _ wildcards, matched ignoring case. */
	public void ilike(String pattern) {
		add(Restrictions.ilike(name, pattern));
	}
}
