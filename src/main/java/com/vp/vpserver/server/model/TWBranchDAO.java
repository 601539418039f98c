package com.vp.vpserver.server.model;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class TWBranchDAO {

	public static TWBranch loadTWBranchByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadTWBranchByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A missing Id fails here as PersistentException (load does not return null); a row of
	 * another organization gives null.
	 */
	public static TWBranch loadTWBranchByORMID(PersistentSession session, int Id) throws PersistentException {
		try {
			TWBranch tWBranch = (TWBranch) session.load(com.vp.vpserver.server.model.TWBranch.class, Integer.valueOf(Id));
			if (tWBranch == null) {
				return tWBranch;
			} else if (tWBranch.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return tWBranch;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The branch with this TwId in the current organization, or null.
	 */
	public static TWBranch loadByTwId(String twId) throws PersistentException {
		TWBranchCriteria criteria = new TWBranchCriteria();
		criteria.TwId.eq(twId);
		return criteria.uniqueTWBranch();
	}

	/**
	 * Nothing is persisted until save is called; the new object belongs to the current
	 * organization.
	 */
	public static TWBranch createTWBranch() {
		TWBranch tWBranch = new com.vp.vpserver.server.model.TWBranch();
		tWBranch.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWBranch;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWBranch tWBranch) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWBranch);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
