package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublisherViewerDAO {

	/**
	 * A new TWPublisherViewer of the current organization; nothing is persisted until it is saved.
	 */
	public static TWPublisherViewer createTWPublisherViewer() {
		TWPublisherViewer tWPublisherViewer = new TWPublisherViewer();
		tWPublisherViewer.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublisherViewer;
	}

	public static boolean save(TWPublisherViewer tWPublisherViewer) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublisherViewer);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWPublisherViewer tWPublisherViewer) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWPublisherViewer);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the viewer out of its user's, project's and branch's publisherViewers and clears the
	 * viewer of its shared diagrams and models, which are kept, before the delete.
	 */
	public static boolean deleteAndDissociate(TWPublisherViewer tWPublisherViewer)
			throws PersistentException {
		try {
			if (tWPublisherViewer.getUser() != null) {
				tWPublisherViewer.getUser().publisherViewers.remove(tWPublisherViewer);
			}
			if (tWPublisherViewer.getProject() != null) {
				tWPublisherViewer.getProject().publisherViewers.remove(tWPublisherViewer);
			}
			if (tWPublisherViewer.getBranch() != null) {
				tWPublisherViewer.getBranch().publisherViewers.remove(tWPublisherViewer);
			}
			TWPublishSharedDiagram[] lSharedDiagrams = tWPublisherViewer.sharedDiagrams.toArray();
			for (int i = 0; i < lSharedDiagrams.length; i++) {
				lSharedDiagrams[i].setSharedTo(null);
			}
			TWPublishSharedModel[] lSharedModels = tWPublisherViewer.sharedModels.toArray();
			for (int i = 0; i < lSharedModels.length; i++) {
				lSharedModels[i].setSharedTo(null);
			}
			return delete(tWPublisherViewer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
