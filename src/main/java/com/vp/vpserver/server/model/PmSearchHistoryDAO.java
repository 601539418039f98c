/*
 * Saves and deletes PmSearchHistory entries through the shared persistent manager. Both calls
 * print any exception's stack trace and rethrow it wrapped in PersistentException.
 */
package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class PmSearchHistoryDAO {

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(PmSearchHistory pmSearchHistory) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(pmSearchHistory);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Like save, returns true on success, since every failure leaves by the exception.
	 */
	public static boolean delete(PmSearchHistory pmSearchHistory) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(pmSearchHistory);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
