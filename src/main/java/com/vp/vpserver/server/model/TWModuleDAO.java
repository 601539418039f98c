/*
 * Builds TWModule objects and saves them through VPServerDesignPersistentManager, so save never
 * returns false.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

public class TWModuleDAO {

	public static TWModule createTWModule() {
		return new TWModule();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(TWModule tWModule) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWModule);
			return true;
		} catch (Exception e) {
			// Printing the trace first keeps the original failure on standard error even if the
			// caller drops the wrapped exception.
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
