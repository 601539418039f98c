package com.vp.vpserver.server.model;

import java.util.List;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class VPUserDAO {

	/**
	 * load fails for a missing Id; one owned by another organization gives null.
	 */
	public static VPUser loadVPUserByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPUserByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPUser loadVPUserByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			VPUser vPUser = (VPUser) session.load(VPUser.class, Integer.valueOf(Id));
			if (vPUser == null || vPUser.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPUser;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPUser[] listVPUserByQuery(String condition, String orderBy)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return listVPUserByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The organization filter comes first and condition is appended after " And " without
	 * brackets, so a top-level Or in condition must be bracketed by the caller.
	 */
	public static List queryVPUser(PersistentSession session, String condition, String orderBy)
			throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPUser as VPUser");
		sb.append(" Where VPUser.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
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

	public static VPUser[] listVPUserByQuery(PersistentSession session, String condition,
			String orderBy) throws PersistentException {
		try {
			List list = queryVPUser(session, condition, orderBy);
			return (VPUser[]) list.toArray(new VPUser[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called. The new object belongs to the current
	 * organization.
	 */
	public static VPUser createVPUser() {
		VPUser vPUser = new VPUser();
		vPUser.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return vPUser;
	}

	/**
	 * Always returns true; any failure surfaces as PersistentException.
	 */
	public static boolean save(VPUser vPUser) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPUser);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(VPUser vPUser) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPUser);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The user is taken out of its role and groups, its project memberships are deleted and its
	 * publisher viewers stop pointing at it; its info is kept for the caller to delete.
	 */
	public static boolean deleteAndDissociate(VPUser vPUser) throws PersistentException {
		try {
			if (vPUser.getvPRole() != null) {
				vPUser.getvPRole().vPUser.remove(vPUser);
			}
			for (VPUser_TWProject userProject : vPUser.vPUser_TWProject.toArray()) {
				VPUser_TWProjectDAO.deleteAndDissociate(userProject);
			}
			for (VPUserGroup group : vPUser.groups.toArray()) {
				group.users.remove(vPUser);
			}
			for (TWPublisherViewer viewer : vPUser.publisherViewers.toArray()) {
				viewer.setUser(null);
			}
			return delete(vPUser);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
