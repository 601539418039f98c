package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class ScTeamDAO {

	/**
	 * A new ScTeam of the current organization; nothing is persisted until it is saved.
	 */
	public static ScTeam createScTeam() {
		ScTeam scTeam = new ScTeam();
		scTeam.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return scTeam;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(ScTeam scTeam) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(scTeam);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
