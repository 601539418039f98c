/*
 * Stand-in for the ORM runtime's criteria expressions: a short property.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Boxes each short into an Object array for in.
 */
public class ShortExpression extends AbstractExpression {

	public ShortExpression(String name, Criteria criteria) {
		super(name, criteria);
	}

	public ShortExpression(String name, DetachedCriteria detachedCriteria) {
		super(name, detachedCriteria);
	}

	public void in(short[] values) {
		Object[] boxed = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			boxed[i] = values[i];
		}
		in(boxed);
	}
}
