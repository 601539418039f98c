/*
 * Deletes a story tag through the shared persistence manager; it returns true on success, and any
 * failure is printed and rethrown as PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class UxUserStoryTagDAO {

	public static boolean delete(UxUserStoryTag uxUserStoryTag) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(uxUserStoryTag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
