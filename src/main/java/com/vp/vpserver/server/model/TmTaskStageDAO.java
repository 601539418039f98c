/*
 * Saves task stages through the shared persistent manager.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TmTaskStageDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TmTaskStage tmTaskStage) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tmTaskStage);
			return true;
		} catch (Exception e) {
			// Any exception, runtime ones included, is printed and rethrown wrapped as
			// PersistentException.
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
