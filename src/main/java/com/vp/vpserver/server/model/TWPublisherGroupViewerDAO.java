package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublisherGroupViewerDAO {

	/**
	 * A new TWPublisherGroupViewer of the current organization; nothing is persisted until it is
	 * saved.
	 */
	public static TWPublisherGroupViewer createTWPublisherGroupViewer() {
		TWPublisherGroupViewer tWPublisherGroupViewer = new TWPublisherGroupViewer();
		tWPublisherGroupViewer.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublisherGroupViewer;
	}

	public static boolean delete(TWPublisherGroupViewer tWPublisherGroupViewer)
			throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWPublisherGroupViewer);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the viewer out of its project's or branch's publisherGroupViewers before the delete; the
	 * user group itself is kept.
	 */
	public static boolean deleteAndDissociate(TWPublisherGroupViewer tWPublisherGroupViewer)
			throws PersistentException {
		try {
			if (tWPublisherGroupViewer.getProject() != null) {
				tWPublisherGroupViewer.getProject().publisherGroupViewers.remove(tWPublisherGroupViewer);
			}
			if (tWPublisherGroupViewer.getBranch() != null) {
				tWPublisherGroupViewer.getBranch().publisherGroupViewers.remove(tWPublisherGroupViewer);
			}
			return delete(tWPublisherGroupViewer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
