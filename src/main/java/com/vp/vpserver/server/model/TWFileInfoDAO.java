package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWFileInfoDAO {

	/**
	 * Nothing is persisted until save is called.
	 */
	public static TWFileInfo createTWFileInfo() {
		return new com.vp.vpserver.server.model.TWFileInfo();
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException. A new file info gets its Id
	 * here.
	 */
	public static boolean save(TWFileInfo tWFileInfo) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWFileInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
