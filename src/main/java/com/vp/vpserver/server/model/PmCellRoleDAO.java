/*
 * Saves PmCellRole objects through the shared VPServerDesignPersistentManager instance, printing
 * any exception's stack trace before rethrowing it wrapped in PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class PmCellRoleDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(PmCellRole pmCellRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(pmCellRole);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
