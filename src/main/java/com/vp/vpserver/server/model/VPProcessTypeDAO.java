package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class VPProcessTypeDAO {

	/**
	 * A new VPProcessType of the current organization; nothing is persisted until it is saved.
	 */
	public static VPProcessType createVPProcessType() {
		VPProcessType vPProcessType = new VPProcessType();
		vPProcessType.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return vPProcessType;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(VPProcessType vPProcessType) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPProcessType);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A plain delete: the processes of the type and its .dat file are the caller's to remove.
	 */
	public static boolean delete(VPProcessType vPProcessType) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPProcessType);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
