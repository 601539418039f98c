/*
 * Stand-in for the ORM runtime's criteria expressions: a long property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class LongExpression extends AbstractExpression {

	public LongExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public LongExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
