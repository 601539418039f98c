package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class TWPublisherUpdateDAO {

	public static TWPublisherUpdate loadTWPublisherUpdateByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadTWPublisherUpdateByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A missing Id fails as PersistentException; an update of another organization gives null.
	 */
	public static TWPublisherUpdate loadTWPublisherUpdateByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			TWPublisherUpdate tWPublisherUpdate = (TWPublisherUpdate) session.load(
					com.vp.vpserver.server.model.TWPublisherUpdate.class, Integer.valueOf(Id));
			if (tWPublisherUpdate == null) {
				return tWPublisherUpdate;
			} else if (tWPublisherUpdate.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return tWPublisherUpdate;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A new TWPublisherUpdate of the current organization; nothing is persisted until it is
	 * saved.
	 */
	public static TWPublisherUpdate createTWPublisherUpdate() {
		TWPublisherUpdate tWPublisherUpdate = new TWPublisherUpdate();
		tWPublisherUpdate.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublisherUpdate;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWPublisherUpdate tWPublisherUpdate) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublisherUpdate);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWPublisherUpdate tWPublisherUpdate) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWPublisherUpdate);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * No set holds an update, so this is a plain delete; the users and the topic content it points
	 * at are kept.
	 */
	public static boolean deleteAndDissociate(TWPublisherUpdate tWPublisherUpdate)
			throws PersistentException {
		return delete(tWPublisherUpdate);
	}
}
