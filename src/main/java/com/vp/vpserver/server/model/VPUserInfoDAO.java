/*
 * Creates, saves, deletes and looks up VPUserInfo rows through the shared
 * VPServerDesignPersistentManager; unlike the organization-scoped DAOs here, createVPUserInfo sets
 * no organization. Each catch turns any failure, including an unconfigured database reported by
 * instance(), into a PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

public class VPUserInfoDAO {

	public static VPUserInfo createVPUserInfo() {
		return new VPUserInfo();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPUserInfo vPUserInfo) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPUserInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(VPUserInfo vPUserInfo) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPUserInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The info with that userInfoId, or null when there is none.
	 */
	public static VPUserInfo loadByUserInfoId(int userInfoId) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			VPUserInfoCriteria criteria = new VPUserInfoCriteria(session);
			criteria.userInfoId.eq(userInfoId);
			// The criteria is capped at one row, so at most one info comes back even if several
			// share a userInfoId.
			criteria.setMaxResults(1);
			return criteria.uniqueVPUserInfo();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
