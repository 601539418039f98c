/*
 * Creates TWProjectRevision objects and saves them through VPServerDesignPersistentManager,
 * wrapping any exception in PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWProjectRevisionDAO {

	public static TWProjectRevision createTWProjectRevision() {
		// Only builds the object in memory; it is persisted when save is called.
		return new com.vp.vpserver.server.model.TWProjectRevision();
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWProjectRevision tWProjectRevision) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWProjectRevision);
			return true;
		} catch (Exception e) {
			// The trace is printed before the cause is rethrown wrapped.
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
