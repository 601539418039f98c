package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TmMilestoneDAO {

	/**
	 * The milestone of the current organization whose milestoneId (its id within the organization)
	 * is milestoneId, or null when there is none.
	 */
	public static TmMilestone loadByMilestoneId(int milestoneId) throws PersistentException {
		TmMilestoneCriteria criteria = new TmMilestoneCriteria();
		criteria.milestoneId.eq(milestoneId);
		return criteria.uniqueTmMilestone();
	}
}
