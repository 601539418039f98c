/*
 * Stand-in for the ORM runtime's criteria expressions: a many-to-one property, compared by the
 * associated object's id.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

public class AssociationExpression extends AbstractExpression {

	public AssociationExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public AssociationExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}
}
