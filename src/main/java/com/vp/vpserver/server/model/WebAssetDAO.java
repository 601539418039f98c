package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class WebAssetDAO {

	/**
	 * Nothing is persisted until save is called; the new object belongs to the current
	 * organization.
	 */
	public static WebAsset createWebAsset() {
		WebAsset webAsset = new com.vp.vpserver.server.model.WebAsset();
		webAsset.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return webAsset;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(WebAsset webAsset) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(webAsset);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(WebAsset webAsset) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(webAsset);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
