/*
 * Stand-in for the ORM runtime's detached criteria: a Hibernate DetachedCriteria for one entity,
 * built without a session and turned into the entity's criteria class when a session runs it.
 */
package org.orm.criteria;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.orm.PersistentSession;

public abstract class AbstractORMDetachedCriteria {

	private final DetachedCriteria detachedCriteria;
	private final Class<? extends AbstractORMCriteria> criteriaClass;

	protected AbstractORMDetachedCriteria(Class<?> entityClass, Class<? extends AbstractORMCriteria> criteriaClass) {
		this(DetachedCriteria.forClass(entityClass), criteriaClass);
	}

	protected AbstractORMDetachedCriteria(DetachedCriteria detachedCriteria, Class<? extends AbstractORMCriteria> criteriaClass) {
		this.detachedCriteria = detachedCriteria;
		this.criteriaClass = criteriaClass;
	}

	public DetachedCriteria getDetachedCriteria() {
		return detachedCriteria;
	}

	/** A detached criteria on the associated entity or collection under that property. */
	public DetachedCriteria createCriteria(String associationPath) {
		return detachedCriteria.createCriteria(associationPath);
	}

	public AbstractORMDetachedCriteria createAlias(String associationPath, String alias) {
		detachedCriteria.createAlias(associationPath, alias);
		return this;
	}

	public AbstractORMDetachedCriteria add(Criterion criterion) {
		detachedCriteria.add(criterion);
		return this;
	}

	public AbstractORMDetachedCriteria addOrder(Order order) {
		detachedCriteria.addOrder(order);
		return this;
	}

	public AbstractORMDetachedCriteria setProjection(Projection projection) {
		detachedCriteria.setProjection(projection);
		return this;
	}

	/** The entity's criteria class, bound to the session. */
	public AbstractORMCriteria createExecutableCriteria(PersistentSession session) {
		Criteria criteria = detachedCriteria.getExecutableCriteria(session.getHibernateSession());
		try {
			return criteriaClass.getConstructor(Criteria.class).newInstance(criteria);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(criteriaClass.getName() + " needs a constructor taking a Criteria", e);
		}
	}
}
