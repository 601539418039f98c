package com.vp.vpserver.server.model;

import java.util.List;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;

public class TWProjectDAO {

	public static TWProject loadTWProjectByORMID(int Id) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return loadTWProjectByORMID(session, Id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A missing Id fails here as PersistentException (load does not return null); a row of
	 * another organization gives null.
	 */
	public static TWProject loadTWProjectByORMID(PersistentSession session, int Id) throws PersistentException {
		try {
			TWProject tWProject = (TWProject) session.load(com.vp.vpserver.server.model.TWProject.class, Integer.valueOf(Id));
			if (tWProject == null) {
				return tWProject;
			} else if (tWProject.getOrgId() == InstanceConfig.getCurrentOrganizationId()) {
				return tWProject;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The project with this project id in the current organization, or null.
	 */
	public static TWProject loadByProjectId(int projectId) throws PersistentException {
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.projectId.eq(projectId);
		return criteria.uniqueTWProject();
	}

	/**
	 * The project with this TwId in the current organization, or null.
	 */
	public static TWProject loadByTwId(String twId) throws PersistentException {
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.TwId.eq(twId);
		return criteria.uniqueTWProject();
	}

	public static TWProject[] listTWProjectByQuery(String condition, String orderBy) throws PersistentException {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			return listTWProjectByQuery(session, condition, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * The organization filter is the first clause and condition is appended after " And "
	 * in brackets, e.g. "From com.vp.vpserver.server.model.TWProject as TWProject Where TWProject.orgId = 7
	 * And (TWProject.Name = 'x') Order By TWProject.Name". An empty result gives an empty array.
	 */
	public static TWProject[] listTWProjectByQuery(PersistentSession session, String condition, String orderBy)
			throws PersistentException {
		StringBuffer sb = new StringBuffer("From com.vp.vpserver.server.model.TWProject as TWProject");
		sb.append(" Where TWProject.orgId = ").append(InstanceConfig.getCurrentOrganizationId());
		if (condition != null)
			sb.append(" And (").append(condition).append(")");
		if (orderBy != null)
			sb.append(" Order By ").append(orderBy);
		try {
			Query query = session.createQuery(sb.toString());
			List list = query.list();
			return (TWProject[]) list.toArray(new TWProject[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Nothing is persisted until save is called; the new object belongs to the current
	 * organization.
	 */
	public static TWProject createTWProject() {
		TWProject tWProject = new com.vp.vpserver.server.model.TWProject();
		tWProject.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWProject;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(TWProject tWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(TWProject tWProject) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(tWProject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
