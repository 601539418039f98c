/*
 * Stores and finds kept sign-ins through the shared VPServerDesignPersistentManager:
 * createVPServerSession builds an unsaved VPServerSession, save persists it, and loadByUserId
 * looks one up by user.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;

public class VPServerSessionDAO {

	public static VPServerSession createVPServerSession() {
		return new VPServerSession();
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPServerSession vPServerSession) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPServerSession);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The kept sign-in of that user, or null when the user has none.
	 */
	public static VPServerSession loadByUserId(int userId) throws PersistentException {
		try {
			Query query = VPServerDesignPersistentManager.instance().getSession().createQuery(
					"From " + VPServerSession.class.getName() + " where UserId = :userId");
			query.setParameter("userId", userId);
			// With one row at most, uniqueResult cannot fail when a user has several kept
			// sign-ins; which one comes back is then up to the database.
			query.setMaxResults(1);
			return (VPServerSession) query.uniqueResult();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
