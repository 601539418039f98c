/*
 * Stand-in for the ORM runtime's criteria expressions: a short property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class ShortExpression extends AbstractExpression {

	public ShortExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public ShortExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
