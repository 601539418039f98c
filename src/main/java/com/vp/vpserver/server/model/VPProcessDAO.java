/*
 * Deletes a VPProcess through the shared persistent manager, returning true or printing any
 * failure and rethrowing it as PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class VPProcessDAO {

	public static boolean delete(VPProcess vPProcess) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPProcess);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
