/*
 * Stand-in for the ORM runtime's persistent manager: one Hibernate 5 session factory, built from
 * the project's mapping files and JDBC properties, and one session per thread.
 */
package org.orm;

import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public abstract class PersistentManager {

	private final SessionFactory sessionFactory;
	private final ThreadLocal<PersistentSession> sessions = new ThreadLocal<PersistentSession>();

	/**
	 * @param configuration the mappings of the project's entities
	 * @param properties Hibernate's connection and dialect properties
	 */
	protected PersistentManager(Configuration configuration, Properties properties) throws PersistentException {
		try {
			configuration.addProperties(properties);
			sessionFactory = configuration.buildSessionFactory();
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	/** The thread's session, opened on first use. */
	public PersistentSession getSession() throws PersistentException {
		return getSession(true);
	}

	/** The thread's session; without create, null when the thread has none open. */
	public PersistentSession getSession(boolean create) throws PersistentException {
		PersistentSession session = sessions.get();
		if (session == null && create) {
			try {
				session = new PersistentSession(sessionFactory.openSession(), this);
			} catch (RuntimeException e) {
				throw new PersistentException(e);
			}
			sessions.set(session);
		}
		return session;
	}

	void unbind(PersistentSession session) {
		if (sessions.get() == session) {
			sessions.remove();
		}
	}

	/** Saves the object; outside a transaction, the save is committed at once. */
	public void saveObject(Object value) throws PersistentException {
		write(value, false);
	}

	/** Deletes the object; outside a transaction, the delete is committed at once. */
	public void deleteObject(Object value) throws PersistentException {
		write(value, true);
	}

	private void write(Object value, boolean delete) throws PersistentException {
		Session session = getSession().getHibernateSession();
		Transaction own = session.getTransaction().isActive() ? null : session.beginTransaction();
		try {
			if (delete) {
				session.delete(value);
			} else {
				session.saveOrUpdate(value);
			}
			if (own != null) {
				own.commit();
			}
		} catch (RuntimeException e) {
			if (own != null && own.isActive()) {
				own.rollback();
			}
			throw new PersistentException(e);
		}
	}

	/** Closes the session factory; the manager can't be used after this. */
	public void disposePersistentManager() {
		sessionFactory.close();
	}
}
