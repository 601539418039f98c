/*
 * Creates, saves and deletes TWPublishSharedDiagram rows through VPServerDesignPersistentManager.
 * Each method returns true on success; on failure it prints the error and throws
 * PersistentException, so it never returns false. deleteAndDissociate first removes the share from
 * both in-memory owners and then calls delete.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublishSharedDiagramDAO {

	/**
	 * A new TWPublishSharedDiagram of the current organization; nothing is persisted until it is saved.
	 */
	public static TWPublishSharedDiagram createTWPublishSharedDiagram() {
		TWPublishSharedDiagram tWPublishSharedDiagram = new TWPublishSharedDiagram();
		// Needed because the criteria classes only return rows whose orgId equals the current
		// organization.
		tWPublishSharedDiagram.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublishSharedDiagram;
	}

	public static boolean save(TWPublishSharedDiagram tWPublishSharedDiagram) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublishSharedDiagram);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWPublishSharedDiagram tWPublishSharedDiagram)
			throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWPublishSharedDiagram);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the share out of its diagram's shared set and its viewer's sharedDiagrams before the
	 * delete.
	 */
	public static boolean deleteAndDissociate(TWPublishSharedDiagram tWPublishSharedDiagram)
			throws PersistentException {
		try {
			// Either owner may be unset. Each owner that is present drops the share from its set,
			// so it no longer holds the deleted row.
			if (tWPublishSharedDiagram.getPublishDiagram() != null) {
				tWPublishSharedDiagram.getPublishDiagram().shared.remove(tWPublishSharedDiagram);
			}
			if (tWPublishSharedDiagram.getSharedTo() != null) {
				tWPublishSharedDiagram.getSharedTo().sharedDiagrams.remove(tWPublishSharedDiagram);
			}
			return delete(tWPublishSharedDiagram);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
