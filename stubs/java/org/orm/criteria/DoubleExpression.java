/*
 * Stand-in for the ORM runtime's criteria expressions: a double property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class DoubleExpression extends AbstractExpression {

	public DoubleExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public DoubleExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
