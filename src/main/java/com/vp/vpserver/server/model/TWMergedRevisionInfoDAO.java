/*
 * Creates merge records in memory and persists them with save, which rethrows any failure as
 * PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWMergedRevisionInfoDAO {

	public static TWMergedRevisionInfo createTWMergedRevisionInfo() {
		// Every field starts at its default, with ints at 0 and references null, so the caller
		// sets type, revisions and the branch or project before saving.
		return new com.vp.vpserver.server.model.TWMergedRevisionInfo();
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWMergedRevisionInfo tWMergedRevisionInfo) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWMergedRevisionInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
