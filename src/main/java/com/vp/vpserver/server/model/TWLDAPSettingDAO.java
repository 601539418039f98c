/*
 * Static entry points for reading and writing TWLDAPSetting rows through the shared
 * VPServerDesignPersistentManager. Each overload without a session fetches the manager's session
 * and delegates to the session overload. Every method prints the stack trace of any exception and
 * rethrows it wrapped in PersistentException. Unlike the branch DAO, loaded rows get no
 * organization check.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

public class TWLDAPSettingDAO {

	public static TWLDAPSetting loadTWLDAPSettingByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadTWLDAPSettingByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static TWLDAPSetting loadTWLDAPSettingByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			// Hibernate's load may return an uninitialised proxy without reading the row, so a
			// missing Id can surface only later, on first field access, as ObjectNotFoundException
			// outside this try.
			return (TWLDAPSetting) session.load(TWLDAPSetting.class, Integer.valueOf(Id));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * get gives null for a missing Id.
	 */
	public static TWLDAPSetting getTWLDAPSettingByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return getTWLDAPSettingByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static TWLDAPSetting getTWLDAPSettingByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			return (TWLDAPSetting) session.get(TWLDAPSetting.class, Integer.valueOf(Id));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called.
	 */
	public static TWLDAPSetting createTWLDAPSetting() {
		return new TWLDAPSetting();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(TWLDAPSetting tWLDAPSetting) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWLDAPSetting);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWLDAPSetting tWLDAPSetting) throws PersistentException {
		try {
			// Returns true whenever deleteObject does not throw; a failure surfaces as
			// PersistentException.
			VPServerDesignPersistentManager.instance().deleteObject(tWLDAPSetting);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
