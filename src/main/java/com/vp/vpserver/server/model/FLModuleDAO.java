/*
 * Saves an FLModule through the shared persistent manager; any failure is printed, then rethrown
 * wrapped as PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class FLModuleDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(FLModule fLModule) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(fLModule);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
