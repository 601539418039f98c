package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class UxTagDAO {

	/**
	 * A new UxTag of the current organization; nothing is persisted until it is saved.
	 */
	public static UxTag createUxTag() {
		UxTag uxTag = new UxTag();
		uxTag.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return uxTag;
	}

	/**
	 * The tag of the current organization whose tagId (its id within the organization) is tagId,
	 * or
	 * null when there is none.
	 */
	public static UxTag loadByTagId(int tagId) throws PersistentException {
		UxTagCriteria criteria = new UxTagCriteria();
		criteria.tagId.eq(tagId);
		return criteria.uniqueUxTag();
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(UxTag uxTag) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(uxTag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A plain delete: the caller removes the tag from user stories (their UxUserStoryTag
	 * rows) first.
	 */
	public static boolean delete(UxTag uxTag) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(uxTag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
