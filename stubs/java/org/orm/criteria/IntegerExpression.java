/*
 * Stand-in for the ORM runtime's criteria expressions: a int property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class IntegerExpression extends AbstractExpression {

	public IntegerExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public IntegerExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}

	public void in(int[] values) {
		in(box(values));
	}
}
