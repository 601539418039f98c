package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class UxUserStoryStatusDAO {

	/**
	 * A new UxUserStoryStatus of the current organization; nothing is persisted until it is saved.
	 */
	public static UxUserStoryStatus createUxUserStoryStatus() {
		UxUserStoryStatus uxUserStoryStatus = new UxUserStoryStatus();
		uxUserStoryStatus.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return uxUserStoryStatus;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(UxUserStoryStatus uxUserStoryStatus) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(uxUserStoryStatus);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(UxUserStoryStatus uxUserStoryStatus) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(uxUserStoryStatus);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
