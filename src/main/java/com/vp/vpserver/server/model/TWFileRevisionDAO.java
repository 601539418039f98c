/*
 * Creates TWFileRevision objects and saves them through the shared
 * VPServerDesignPersistentManager, rethrowing any save failure as PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWFileRevisionDAO {

	public static TWFileRevision createTWFileRevision() {
		// Only builds the object in memory; nothing is written until it is passed to save.
		return new com.vp.vpserver.server.model.TWFileRevision();
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWFileRevision tWFileRevision) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWFileRevision);
			return true;
		} catch (Exception e) {
			// The stack trace is printed before the cause is wrapped and rethrown.
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
