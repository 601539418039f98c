package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class UxUserStoryDAO {

	/**
	 * A new UxUserStory of the current organization; nothing is persisted until it is saved.
	 */
	public static UxUserStory createUxUserStory() {
		UxUserStory uxUserStory = new UxUserStory();
		uxUserStory.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return uxUserStory;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(UxUserStory uxUserStory) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(uxUserStory);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
