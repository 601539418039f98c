/*
 * Static helpers that create, save and delete VPUser_TWProject memberships through the
 * VPServerDesignPersistentManager singleton. Every persistence call prints any exception and
 * rethrows it wrapped in PersistentException. deleteAndDissociate removes the membership from its
 * user's, project's and branch's collections and then calls delete.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

public class VPUser_TWProjectDAO {

	/**
	 * Nothing is persisted until save is called.
	 */
	public static VPUser_TWProject createVPUser_TWProject() {
		return new VPUser_TWProject();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPUser_TWProject vPUser_TWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPUser_TWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Returns true or throws. The related collections keep the membership, unlike with
	 * deleteAndDissociate.
	 */
	public static boolean delete(VPUser_TWProject vPUser_TWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPUser_TWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The membership is taken out of its user, project and branch before the delete.
	 */
	public static boolean deleteAndDissociate(VPUser_TWProject vPUser_TWProject) throws PersistentException {
		try {
			if (vPUser_TWProject.getvPUser() != null) {
				vPUser_TWProject.getvPUser().vPUser_TWProject.remove(vPUser_TWProject);
			}
			if (vPUser_TWProject.gettWProject() != null) {
				vPUser_TWProject.gettWProject().vPUser_TWProject.remove(vPUser_TWProject);
			}
			// The branch side uses the plural vPUser_TWProjects collection. A null branch is
			// skipped, so a project-level membership leaves only its user and project collections.
			if (vPUser_TWProject.gettWBranch() != null) {
				vPUser_TWProject.gettWBranch().vPUser_TWProjects.remove(vPUser_TWProject);
			}
			// If delete throws, its PersistentException is caught below and wrapped once more.
			return delete(vPUser_TWProject);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
