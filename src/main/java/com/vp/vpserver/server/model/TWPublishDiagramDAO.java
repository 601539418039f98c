package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublishDiagramDAO {

	/**
	 * A new TWPublishDiagram of the current organization; nothing is persisted until it is saved.
	 */
	public static TWPublishDiagram createTWPublishDiagram() {
		TWPublishDiagram tWPublishDiagram = new TWPublishDiagram();
		tWPublishDiagram.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublishDiagram;
	}

	public static boolean save(TWPublishDiagram tWPublishDiagram) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublishDiagram);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
