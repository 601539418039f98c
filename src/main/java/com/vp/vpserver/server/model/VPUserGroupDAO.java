package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class VPUserGroupDAO {

	/**
	 * load fails for a missing Id; one owned by another organization gives null.
	 */
	public static VPUserGroup loadVPUserGroupByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPUserGroupByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPUserGroup loadVPUserGroupByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			VPUserGroup vPUserGroup = (VPUserGroup) session.load(VPUserGroup.class, Integer.valueOf(Id));
			if (vPUserGroup == null || vPUserGroup.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPUserGroup;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called. The new object belongs to the current
	 * organization.
	 */
	public static VPUserGroup createVPUserGroup() {
		VPUserGroup vPUserGroup = new VPUserGroup();
		vPUserGroup.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return vPUserGroup;
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPUserGroup vPUserGroup) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPUserGroup);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The current organization's group with that TwId, or null when there is none.
	 */
	public static VPUserGroup loadByTwId(String twId) throws PersistentException {
		try {
			VPUserGroupCriteria criteria = new VPUserGroupCriteria();
			criteria.TwId.eq(twId);
			criteria.setMaxResults(1);
			return criteria.uniqueVPUserGroup();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
