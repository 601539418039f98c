/*
 * Static helpers that create, save and delete VPUserGroup_TWProject memberships through the
 * VPServerDesignPersistentManager singleton. Each persistence call prints any exception and
 * rethrows it wrapped in PersistentException. deleteAndDissociate first removes the membership
 * from its related objects' collections and then calls delete.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

public class VPUserGroup_TWProjectDAO {

	/**
	 * Nothing is persisted until save is called.
	 */
	public static VPUserGroup_TWProject createVPUserGroup_TWProject() {
		return new VPUserGroup_TWProject();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPUserGroup_TWProject vPUserGroup_TWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPUserGroup_TWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Returns true or throws. It leaves the group, project and branch collections alone; use
	 * deleteAndDissociate when those must drop the membership too.
	 */
	public static boolean delete(VPUserGroup_TWProject vPUserGroup_TWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPUserGroup_TWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The membership is taken out of its group, project and branch before the delete.
	 */
	public static boolean deleteAndDissociate(VPUserGroup_TWProject vPUserGroup_TWProject) throws PersistentException {
		try {
			if (vPUserGroup_TWProject.getvPUserGroup() != null) {
				vPUserGroup_TWProject.getvPUserGroup().vPUserGroup_TWProject.remove(vPUserGroup_TWProject);
			}
			if (vPUserGroup_TWProject.gettWProject() != null) {
				vPUserGroup_TWProject.gettWProject().vPUserGroup_TWProject.remove(vPUserGroup_TWProject);
			}
			// A null side is skipped, so a project-level membership with no branch is removed only
			// from its group's and its project's collections.
			if (vPUserGroup_TWProject.gettWBranch() != null) {
				vPUserGroup_TWProject.gettWBranch().vPUserGroup_TWProjects.remove(vPUserGroup_TWProject);
			}
			// A PersistentException thrown by delete is caught below and wrapped again, so its
			// stack trace is printed twice.
			return delete(vPUserGroup_TWProject);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
