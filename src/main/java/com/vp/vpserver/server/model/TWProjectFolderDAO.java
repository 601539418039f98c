package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class TWProjectFolderDAO {

	public static TWProjectFolder loadTWProjectFolderByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadTWProjectFolderByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A missing Id fails here as PersistentException (load does not return null); a row of
	 * another organization gives null.
	 */
	public static TWProjectFolder loadTWProjectFolderByORMID(PersistentSession session, int Id) throws PersistentException {
		try {
			TWProjectFolder tWProjectFolder = (TWProjectFolder) session.load(com.vp.vpserver.server.model.TWProjectFolder.class, Integer.valueOf(Id));
			if (tWProjectFolder == null) {
				return tWProjectFolder;
			} else if (tWProjectFolder.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return tWProjectFolder;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called; the new object belongs to the current
	 * organization.
	 */
	public static TWProjectFolder createTWProjectFolder() {
		TWProjectFolder tWProjectFolder = new com.vp.vpserver.server.model.TWProjectFolder();
		tWProjectFolder.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWProjectFolder;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWProjectFolder tWProjectFolder) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWProjectFolder);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWProjectFolder tWProjectFolder) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWProjectFolder);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the folder out of its parent's subFolders and moves its subfolders to the root before
	 * deleting it. Projects still in the folder must be moved out first.
	 */
	public static boolean deleteAndDissociate(TWProjectFolder tWProjectFolder) throws PersistentException {
		try {
			if (tWProjectFolder.getParent() != null) {
				tWProjectFolder.getParent().subFolders.remove(tWProjectFolder);
			}
			TWProjectFolder[] lSubFolders = tWProjectFolder.subFolders.toArray();
			for (int i = 0; i < lSubFolders.length; i++) {
				tWProjectFolder.subFolders.remove(lSubFolders[i]);
			}
			return delete(tWProjectFolder);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
