package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TwProjectAccessDAO {

	/**
	 * Nothing is persisted until save is called; the new object belongs to the current
	 * organization.
	 */
	public static TwProjectAccess createTwProjectAccess() {
		TwProjectAccess twProjectAccess = new com.vp.vpserver.server.model.TwProjectAccess();
		twProjectAccess.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return twProjectAccess;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TwProjectAccess twProjectAccess) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(twProjectAccess);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TwProjectAccess twProjectAccess) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(twProjectAccess);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
