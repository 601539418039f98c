/*
 * Deletes TWPublishSharedModel rows through VPServerDesignPersistentManager. Both methods return
 * true on success, or print the error and throw PersistentException; deleteAndDissociate unlinks
 * the viewer first.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWPublishSharedModelDAO {

	public static boolean delete(TWPublishSharedModel tWPublishSharedModel) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWPublishSharedModel);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the share out of its viewer's sharedModels before the delete.
	 */
	public static boolean deleteAndDissociate(TWPublishSharedModel tWPublishSharedModel)
			throws PersistentException {
		try {
			// A share with no viewer goes straight to delete.
			if (tWPublishSharedModel.getSharedTo() != null) {
				tWPublishSharedModel.getSharedTo().sharedModels.remove(tWPublishSharedModel);
			}
			return delete(tWPublishSharedModel);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
