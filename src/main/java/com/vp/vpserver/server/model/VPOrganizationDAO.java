/*
 * Static access to organizations. The loads fetch by identifier through a session, taking the
 * manager's session when none is passed. Save and delete go through the same manager, and
 * loadByDomain runs a criteria query. Each method that reaches the persistence layer prints a
 * failure and rethrows it as PersistentException.
 */
package com.vp.vpserver.server.model;

import org.hibernate.LockMode;
import org.orm.PersistentException;
import org.orm.PersistentSession;

public class VPOrganizationDAO {

	public static VPOrganization loadVPOrganizationByORMID(int id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			// Delegates to the session overload, which does the load and its own exception
			// wrapping.
			return loadVPOrganizationByORMID(session, id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPOrganization loadVPOrganizationByORMID(int id, LockMode lockMode) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPOrganizationByORMID(session, id, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPOrganization loadVPOrganizationByORMID(PersistentSession session, int id)
			throws PersistentException {
		try {
			// The int id is boxed with Integer.valueOf, since the load takes an object identifier;
			// the result is cast to VPOrganization.
			return (VPOrganization) session.load(VPOrganization.class, Integer.valueOf(id));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPOrganization loadVPOrganizationByORMID(PersistentSession session, int id, LockMode lockMode)
			throws PersistentException {
		try {
			// Same load, with the given Hibernate LockMode applied to the row.
			return (VPOrganization) session.load(VPOrganization.class, Integer.valueOf(id), lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called.
	 */
	public static VPOrganization createVPOrganization() {
		// Unlike createUxUserStoryStatus, sets no orgId; the object starts with primitives at 0 or
		// false and wrappers at null.
		return new VPOrganization();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPOrganization vPOrganization) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPOrganization);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(VPOrganization vPOrganization) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPOrganization);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The organization served under that domain, or null when there is none.
	 */
	public static VPOrganization loadByDomain(String domain) throws PersistentException {
		try {
			VPOrganizationCriteria criteria = new VPOrganizationCriteria();
			criteria.domain.eq(domain);
			// Caps the query at one row, so several organizations sharing a domain return one of
			// them instead of failing the unique-result call.
			criteria.setMaxResults(1);
			return criteria.uniqueVPOrganization();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
