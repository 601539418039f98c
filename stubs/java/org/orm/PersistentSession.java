/*
 * Stand-in for the ORM runtime's session: a Hibernate 5 session, bound to one thread by its
 * PersistentManager, with the calls that the generated model classes and the server make.
 */
package org.orm;

import java.io.Serializable;

import org.hibernate.Criteria;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Passes each call straight to one Hibernate session; only beginTransaction and close wrap
 * Hibernate's runtime exceptions in PersistentException, and close also unbinds the session from
 * its manager's thread, so that thread's next getSession opens a new one.
 */
public class PersistentSession {

	private final Session session;
	private final PersistentManager manager;

	PersistentSession(Session session, PersistentManager manager) {
		this.session = session;
		this.manager = manager;
	}

	/** The Hibernate session underneath. */
	public Session getHibernateSession() {
		return session;
	}

	/** The Hibernate transaction of this session, begun or not. */
	public Transaction getTransaction() {
		return session.getTransaction();
	}

	public LobHelper getLobHelper() {
		return session.getLobHelper();
	}

	public PersistentTransaction beginTransaction() throws PersistentException {
		try {
			return new PersistentTransaction(session.beginTransaction());
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	public Query createQuery(String hql) {
		return session.createQuery(hql);
	}

	public SQLQuery createSQLQuery(String sql) {
		return session.createSQLQuery(sql);
	}

	public Criteria createCriteria(Class<?> persistentClass) {
		return session.createCriteria(persistentClass);
	}

	public Object load(Class<?> persistentClass, Serializable id) {
		return session.load(persistentClass, id);
	}

	public Object load(Class<?> persistentClass, Serializable id, LockMode lockMode) {
		return session.load(persistentClass, id, lockMode);
	}

	public Object get(Class<?> persistentClass, Serializable id) {
		return session.get(persistentClass, id);
	}

	public Object get(Class<?> persistentClass, Serializable id, LockMode lockMode) {
		return session.get(persistentClass, id, lockMode);
	}

	public Serializable save(Object object) {
		return session.save(object);
	}

	public void saveOrUpdate(Object object) {
		session.saveOrUpdate(object);
	}

	public void delete(Object object) {
		session.delete(object);
	}

	public void refresh(Object object) {
		session.refresh(object);
	}

	public void refresh(Object object, LockMode lockMode) {
		session.refresh(object, lockMode);
	}

	public void evict(Object object) {
		session.evict(object);
	}

	public void flush() {
		session.flush();
	}

	public void clear() {
		session.clear();
	}

	public boolean isOpen() {
		return session.isOpen();
	}

	/** Closes the Hibernate session and unbinds it from its thread. */
	public void close() throws PersistentException {
		manager.unbind(this);
		try {
			if (session.isOpen()) {
				session.close();
			}
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}
}
