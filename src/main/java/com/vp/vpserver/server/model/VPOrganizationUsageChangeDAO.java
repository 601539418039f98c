/*
 * Reads, creates, saves and deletes VPOrganizationUsageChange rows through the shared
 * VPServerDesignPersistentManager. Queries are built as HQL text that starts with a match on the
 * current organization id, then adds the caller's condition and ordering. The overload without a
 * session fetches the manager's session and delegates, and the session overload turns the raw list
 * into a typed array. Each database call prints a failure and rethrows it wrapped in a
 * PersistentException.
 */
package com.vp.vpserver.server.model;

import java.util.List;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class VPOrganizationUsageChangeDAO {

	/**
	 * Also throws PersistentException when the database is not configured, because instance()
	 * throws then; that error is wrapped again here.
	 */
	public static VPOrganizationUsageChange[] listVPOrganizationUsageChangeByQuery(String condition, String orderBy)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return listVPOrganizationUsageChangeByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The organization filter comes first and condition is appended after " And " without
	 * brackets, so a top-level Or in condition must be bracketed by the caller.
	 */
	public static List queryVPOrganizationUsageChange(PersistentSession session, String condition, String orderBy)
			throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPOrganizationUsageChange as VPOrganizationUsageChange");
		// Example: with organization 7, condition "VPOrganizationUsageChange.diskUsage > 0" and
		// orderBy "VPOrganizationUsageChange.Id", the text becomes From ... Where
		// VPOrganizationUsageChange.orgId = 7 And VPOrganizationUsageChange.diskUsage > 0 Order By
		// VPOrganizationUsageChange.Id.
		sb.append(" Where VPOrganizationUsageChange.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
		// Only null skips the clause; an empty string still appends " And " with nothing after it.
		if (condition != null)
			sb.append(" And ").append(condition);
		if (orderBy != null)
			sb.append(" Order By ").append(orderBy);
		try {
			Query query = session.createQuery(sb.toString());
			return query.list();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPOrganizationUsageChange[] listVPOrganizationUsageChangeByQuery(PersistentSession session, String condition,
			String orderBy) throws PersistentException {
		try {
			List list = queryVPOrganizationUsageChange(session, condition, orderBy);
			// A query with no rows gives a zero-length array, not null.
			return (VPOrganizationUsageChange[]) list.toArray(new VPOrganizationUsageChange[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called. The new object belongs to the current
	 * organization.
	 */
	public static VPOrganizationUsageChange createVPOrganizationUsageChange() {
		VPOrganizationUsageChange vPOrganizationUsageChange = new VPOrganizationUsageChange();
		vPOrganizationUsageChange.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return vPOrganizationUsageChange;
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPOrganizationUsageChange vPOrganizationUsageChange) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPOrganizationUsageChange);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Returns true on success; a failure is printed and rethrown as PersistentException, so false
	 * is never returned.
	 */
	public static boolean delete(VPOrganizationUsageChange vPOrganizationUsageChange) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPOrganizationUsageChange);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
