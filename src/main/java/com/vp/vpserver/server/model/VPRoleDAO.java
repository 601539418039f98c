/*
 * Static data-access helpers for VPRole rows, each scoped to the organization id that
 * InstanceConfig.getCurrentOrganizationId() returns on the calling thread. Overloads without a
 * session fetch the shared session from VPServerDesignPersistentManager and delegate to the
 * overload that takes a session, where the work is done. The HQL builders always put an orgId
 * equality first, then the caller's condition and order clause, and the id lookups return null for
 * a role of another organization. List, first-row and iterator variants run that same query text,
 * and failures are printed and rethrown as PersistentException. Deletion can first detach every
 * user from the role.
 */
package com.vp.vpserver.server.model;

import java.util.Iterator;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class VPRoleDAO {

	/**
	 * Like every session-less overload here, it resolves the current session and delegates; any
	 * exception, even one that is already a PersistentException, is wrapped in a new
	 * PersistentException.
	 */
	public static VPRole loadVPRoleByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPRoleByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole getVPRoleByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return getVPRoleByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole loadVPRoleByORMID(int Id, LockMode lockMode) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPRoleByORMID(session, Id, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole getVPRoleByORMID(int Id, LockMode lockMode) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return getVPRoleByORMID(session, Id, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The fetched role is returned only when its orgId equals the current organization id,
	 * otherwise null, so an id from another organization behaves like a missing row. The null test
	 * comes first so getOrgId is never called on null.
	 */
	public static VPRole loadVPRoleByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			VPRole vPRole = (VPRole) session.load(com.vp.vpserver.server.model.VPRole.class,
					new Integer(Id));
			if (vPRole == null) {
				return vPRole;
			} else if (vPRole.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPRole;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Same organization check as the load variant, but the row is fetched with session.get instead
	 * of session.load.
	 */
	public static VPRole getVPRoleByORMID(PersistentSession session, int Id)
			throws PersistentException {
		try {
			VPRole vPRole = (VPRole) session.get(com.vp.vpserver.server.model.VPRole.class,
					new Integer(Id));
			if (vPRole == null) {
				return vPRole;
			} else if (vPRole.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPRole;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The lock mode is passed straight to session.load; the organization check after it matches
	 * the unlocked variant.
	 */
	public static VPRole loadVPRoleByORMID(PersistentSession session, int Id, LockMode lockMode)
			throws PersistentException {
		try {
			VPRole vPRole = (VPRole) session.load(com.vp.vpserver.server.model.VPRole.class,
					new Integer(Id), lockMode);
			if (vPRole == null) {
				return vPRole;
			} else if (vPRole.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPRole;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Lock mode goes to session.get; a role of another organization is still fetched under that
	 * lock before null is returned.
	 */
	public static VPRole getVPRoleByORMID(PersistentSession session, int Id, LockMode lockMode)
			throws PersistentException {
		try {
			VPRole vPRole = (VPRole) session.get(com.vp.vpserver.server.model.VPRole.class,
					new Integer(Id), lockMode);
			if (vPRole == null) {
				return vPRole;
			} else if (vPRole.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return vPRole;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static List queryVPRole(String condition, String orderBy) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return queryVPRole(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static List queryVPRole(String condition, String orderBy, LockMode lockMode)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return queryVPRole(session, condition, orderBy, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole[] listVPRoleByQuery(String condition, String orderBy)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return listVPRoleByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole[] listVPRoleByQuery(String condition, String orderBy, LockMode lockMode)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return listVPRoleByQuery(session, condition, orderBy, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Example with current organization 3, condition "VPRole.Name = 'x'" and orderBy
	 * "VPRole.Name": "From com.vp.vpserver.server.model.VPRole as VPRole Where VPRole.orgId = 3
	 * And VPRole.Name = 'x' Order By VPRole.Name". The condition follows "And", so it must be a
	 * full boolean expression over the alias VPRole; a null condition or orderBy drops that
	 * clause.
	 */
	public static List queryVPRole(PersistentSession session, String condition, String orderBy)
			throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPRole as VPRole");
		sb.append(" Where VPRole.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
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

	public static List queryVPRole(PersistentSession session, String condition, String orderBy,
			LockMode lockMode) throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPRole as VPRole");
		sb.append(" Where VPRole.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
		if (condition != null)
			sb.append(" And ").append(condition);
		if (orderBy != null)
			sb.append(" Order By ").append(orderBy);
		try {
			Query query = session.createQuery(sb.toString());
			// The lock is bound to the alias "VPRole" declared in the query text, so the alias and
			// this string must change together.
			query.setLockMode("VPRole", lockMode);
			return query.list();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Turns the organization-filtered list into a typed array; no matching rows gives an empty
	 * array, not null.
	 */
	public static VPRole[] listVPRoleByQuery(PersistentSession session, String condition,
			String orderBy) throws PersistentException {
		try {
			List list = queryVPRole(session, condition, orderBy);
			return (VPRole[]) list.toArray(new VPRole[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Same conversion as the unlocked overload, with the lock applied inside queryVPRole.
	 */
	public static VPRole[] listVPRoleByQuery(PersistentSession session, String condition,
			String orderBy, LockMode lockMode) throws PersistentException {
		try {
			List list = queryVPRole(session, condition, orderBy, lockMode);
			return (VPRole[]) list.toArray(new VPRole[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole loadVPRoleByQuery(String condition, String orderBy)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPRoleByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static VPRole loadVPRoleByQuery(String condition, String orderBy, LockMode lockMode)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadVPRoleByQuery(session, condition, orderBy, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Returns the first row of the ordered result or null; every matching row is still fetched
	 * even though only one is used.
	 */
	public static VPRole loadVPRoleByQuery(PersistentSession session, String condition,
			String orderBy) throws PersistentException {
		VPRole[] vPRoles = listVPRoleByQuery(session, condition, orderBy);
		if (vPRoles != null && vPRoles.length > 0)
			return vPRoles[0];
		else
			return null;
	}

	/**
	 * First row of the locked query, or null when nothing matches.
	 */
	public static VPRole loadVPRoleByQuery(PersistentSession session, String condition,
			String orderBy, LockMode lockMode) throws PersistentException {
		VPRole[] vPRoles = listVPRoleByQuery(session, condition, orderBy, lockMode);
		if (vPRoles != null && vPRoles.length > 0)
			return vPRoles[0];
		else
			return null;
	}

	public static java.util.Iterator iterateVPRoleByQuery(String condition, String orderBy)
			throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return iterateVPRoleByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static java.util.Iterator iterateVPRoleByQuery(String condition, String orderBy,
			LockMode lockMode) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return iterateVPRoleByQuery(session, condition, orderBy, lockMode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Builds the same organization-scoped text as queryVPRole but returns query.iterate() instead
	 * of a list.
	 */
	public static java.util.Iterator iterateVPRoleByQuery(PersistentSession session,
			String condition, String orderBy) throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPRole as VPRole");
		sb.append(" Where VPRole.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
		if (condition != null)
			sb.append(" And ").append(condition);
		if (orderBy != null)
			sb.append(" Order By ").append(orderBy);
		try {
			Query query = session.createQuery(sb.toString());
			return query.iterate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Locked iterator variant; the lock is keyed by the same "VPRole" alias as in the list query.
	 */
	public static java.util.Iterator iterateVPRoleByQuery(PersistentSession session,
			String condition, String orderBy, LockMode lockMode) throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.VPRole as VPRole");
		sb.append(" Where VPRole.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
		if (condition != null)
			sb.append(" And ").append(condition);
		if (orderBy != null)
			sb.append(" Order By ").append(orderBy);
		try {
			Query query = session.createQuery(sb.toString());
			query.setLockMode("VPRole", lockMode);
			return query.iterate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Builds a new unsaved VPRole; it is not persisted until save is called.
	 */
	public static VPRole createVPRole() {
		return new com.vp.vpserver.server.model.VPRole();
	}

	/**
	 * Returns true on success; failures surface only as exceptions, never as false.
	 */
	public static boolean save(VPRole vPRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(vPRole);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Deletes through the manager's shared session; it does not clear users that still reference
	 * the role.
	 */
	public static boolean delete(VPRole vPRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(vPRole);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Sets the role of every user in the role's vPUser collection to null before the delete, so no
	 * user is left pointing at the removed role.
	 */
	public static boolean deleteAndDissociate(VPRole vPRole) throws PersistentException {
		try {
			VPUser[] lVPUsers = vPRole.vPUser.toArray();
			for (int i = 0; i < lVPUsers.length; i++) {
				lVPUsers[i].setvPRole(null);
			}
			return delete(vPRole);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Same dissociation, but the delete runs on the given session; an error there is wrapped by
	 * the inner catch and then wrapped again by the outer one.
	 */
	public static boolean deleteAndDissociate(VPRole vPRole, PersistentSession session)
			throws PersistentException {
		try {
			VPUser[] lVPUsers = vPRole.vPUser.toArray();
			for (int i = 0; i < lVPUsers.length; i++) {
				lVPUsers[i].setvPRole(null);
			}
			try {
				session.delete(vPRole);
				return true;
			} catch (Exception e) {
				throw new PersistentException(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Reloads the given object's state from the database through the current session.
	 */
	public static boolean refresh(VPRole vPRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().getSession().refresh(vPRole);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Detaches the object from the current session, so later changes to it are not tracked by that
	 * session.
	 */
	public static boolean evict(VPRole vPRole) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().getSession().evict(vPRole);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * First row of the criteria's list, or null for a null or empty array; unlike the other
	 * lookups, no exception wrapping is done here.
	 */
	public static VPRole loadVPRoleByCriteria(VPRoleCriteria vPRoleCriteria) {
		VPRole[] vPRoles = listVPRoleByCriteria(vPRoleCriteria);
		if (vPRoles == null || vPRoles.length == 0) {
			return null;
		}
		return vPRoles[0];
	}

	public static VPRole[] listVPRoleByCriteria(VPRoleCriteria vPRoleCriteria) {
		return vPRoleCriteria.listVPRole();
	}
}
