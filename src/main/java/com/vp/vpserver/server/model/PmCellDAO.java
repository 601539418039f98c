package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class PmCellDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(PmCell pmCell) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(pmCell);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
