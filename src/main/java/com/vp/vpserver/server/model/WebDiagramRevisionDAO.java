/*
 * Saves a WebDiagramRevision through the shared VPServerDesignPersistentManager, printing the
 * stack trace of any failure before wrapping it in PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class WebDiagramRevisionDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(WebDiagramRevision webDiagramRevision) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(webDiagramRevision);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
