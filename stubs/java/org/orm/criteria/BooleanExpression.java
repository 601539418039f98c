/*
 * Stand-in for the ORM runtime's criteria expressions: a boolean property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class BooleanExpression extends AbstractExpression {

	public BooleanExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public BooleanExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
