/*
 * Stand-in for the ORM runtime's criteria expressions: a timestamp property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class TimestampExpression extends AbstractExpression {

	public TimestampExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public TimestampExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
