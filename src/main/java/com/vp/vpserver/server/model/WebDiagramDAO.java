/*
 * Saves a WebDiagram through the shared VPServerDesignPersistentManager; any failure is printed as
 * a stack trace before being wrapped and rethrown.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class WebDiagramDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(WebDiagram webDiagram) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(webDiagram);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
