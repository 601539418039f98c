/*
 * Saves task roles through the shared persistent manager.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TmTaskRoleDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TmTaskRole tmTaskRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tmTaskRole);
			return true;
		} catch (Exception e) {
			// Any exception, runtime ones included, is printed and then rethrown wrapped.
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
