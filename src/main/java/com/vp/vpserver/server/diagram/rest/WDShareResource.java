package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.model.SharedDocument;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.WebDiagram;

import javax.ws.rs.Path;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import core.log.Log2;

/**
 * The shares of web diagrams (SharedDocument records: who shared which diagram, and how).
 * WebDiagramApplication registers this resource; the share pages are not part of the project,
 * so it serves no endpoint of its own. The server side uses deleteSharedDocumentImpl, for example
 * when a community share is unlisted.
 */
@Path("/share")
public class WDShareResource extends WDResource {

	/**
	 * Deletes the share of the diagram in a transaction of its own, so the share is gone once this
	 * returns. The diagram itself is kept.
	 *
	 * @throws IllegalArgumentException when the share is not one of the diagram
	 * @throws PersistentException when the delete fails; nothing is deleted then
	 */
	public static void deleteSharedDocumentImpl(WebDiagram webDiagram, SharedDocument sharedDocument) throws PersistentException {
		if (sharedDocument.getDiagramId() != webDiagram.getDiagramId()) {
			throw new IllegalArgumentException("Share #" + sharedDocument.getId() + " is not a share of diagram #" + webDiagram.getDiagramId() + ".");
		}
		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			VPServerDesignPersistentManager.instance().deleteObject(sharedDocument);
			t.commit();
		} catch (PersistentException | RuntimeException e) {
			try {
				t.rollback();
			} catch (PersistentException e2) {
				Log2.logException(e2);
			}
			throw e;
		}
		Log2.info("Share #" + sharedDocument.getId() + " of diagram #" + webDiagram.getDiagramId() + " deleted.");
	}
}
