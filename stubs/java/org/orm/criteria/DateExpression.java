/*
 * Stand-in for the ORM runtime's criteria expressions: a date property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class DateExpression extends AbstractExpression {

	public DateExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public DateExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
