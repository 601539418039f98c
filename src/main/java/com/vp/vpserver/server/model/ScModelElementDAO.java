package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class ScModelElementDAO {

	/**
	 * A new ScModelElement of the current organization; nothing is persisted until it is saved.
	 */
	public static ScModelElement createScModelElement() {
		ScModelElement scModelElement = new ScModelElement();
		scModelElement.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return scModelElement;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(ScModelElement scModelElement) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(scModelElement);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(ScModelElement scModelElement) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(scModelElement);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
