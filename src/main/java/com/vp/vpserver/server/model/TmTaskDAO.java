package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TmTaskDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TmTask tmTask) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tmTask);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The task of the current organization whose taskId (its id within the organization) is taskId,
	 * or null when there is none.
	 */
	public static TmTask loadByTaskId(int taskId) throws PersistentException {
		TmTaskCriteria criteria = new TmTaskCriteria();
		criteria.taskId.eq(taskId);
		return criteria.uniqueTmTask();
	}
}
