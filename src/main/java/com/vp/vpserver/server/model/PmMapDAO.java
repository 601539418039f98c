package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class PmMapDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(PmMap pmMap) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(pmMap);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
