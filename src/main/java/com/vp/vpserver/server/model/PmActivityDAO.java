package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class PmActivityDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(PmActivity pmActivity) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(pmActivity);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Cells still assigned the activity are not cleared here; callers unassign them first.
	 */
	public static boolean delete(PmActivity pmActivity) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(pmActivity);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
