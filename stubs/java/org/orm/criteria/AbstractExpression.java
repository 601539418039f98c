/*
 * Stand-in for the ORM runtime's criteria expressions: one property of a criteria, whose calls add
 * the matching Hibernate restriction or order to that criteria.
 */
package org.orm.criteria;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public abstract class AbstractExpression {

	protected final String name;
	private final Criteria criteria;
	private final DetachedCriteria detachedCriteria;

	protected AbstractExpression(String name, Criteria criteria) {
		this.name = name;
		this.criteria = criteria;
		this.detachedCriteria = null;
	}

	protected AbstractExpression(String name, DetachedCriteria detachedCriteria) {
		this.name = name;
		this.criteria = null;
		this.detachedCriteria = detachedCriteria;
	}

	/** The same property, whose restrictions are negated. */
	public AbstractExpression not() {
		AbstractExpression outer = this;
		return new AbstractExpression(name, criteria) {
			@Override
			protected void add(Criterion criterion) {
				outer.add(Restrictions.not(criterion));
			}
		};
	}

	protected void add(Criterion criterion) {
		if (criteria != null) {
			criteria.add(criterion);
		} else {
			detachedCriteria.add(criterion);
		}
	}

	public void eq(Object value) {
		add(Restrictions.eq(name, value));
	}

	/** Equal to the value, or null when the value is null. */
	public void eqOrIsNull(Object value) {
		add(Restrictions.eqOrIsNull(name, value));
	}

	public void ne(Object value) {
		add(Restrictions.ne(name, value));
	}

	public void gt(Object value) {
		add(Restrictions.gt(name, value));
	}

	public void ge(Object value) {
		add(Restrictions.ge(name, value));
	}

	public void lt(Object value) {
		add(Restrictions.lt(name, value));
	}

	public void le(Object value) {
		add(Restrictions.le(name, value));
	}

	public void between(Object low, Object high) {
		add(Restrictions.between(name, low, high));
	}

	public void isNull() {
		add(Restrictions.isNull(name));
	}

	public void isNotNull() {
		add(Restrictions.isNotNull(name));
	}

	public void in(Object[] values) {
		add(Restrictions.in(name, values));
	}

	public void in(Collection<?> values) {
		add(Restrictions.in(name, values));
	}

	/** The property's value is the one that the subquery selects. */
	public void eq(AbstractORMDetachedCriteria subquery) {
		add(Subqueries.propertyEq(name, subquery.getDetachedCriteria()));
	}

	/** The property's value is at most the one that the subquery selects. */
	public void le(AbstractORMDetachedCriteria subquery) {
		add(Subqueries.propertyLe(name, subquery.getDetachedCriteria()));
	}

	/** The property's value is one of those that the subquery selects. */
	public void in(AbstractORMDetachedCriteria subquery) {
		add(Subqueries.propertyIn(name, subquery.getDetachedCriteria()));
	}

	public void order(boolean ascending) {
		Order order = ascending ? Order.asc(name) : Order.desc(name);
		if (criteria != null) {
			criteria.addOrder(order);
		} else {
			detachedCriteria.addOrder(order);
		}
	}

	static Object[] box(int[] values) {
		return Arrays.stream(values).boxed().toArray();
	}
}
