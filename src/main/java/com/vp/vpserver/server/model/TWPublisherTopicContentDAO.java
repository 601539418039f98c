package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublisherTopicContentDAO {

	/**
	 * The post of that id within the current organization; null when there is none.
	 */
	public static TWPublisherTopicContent loadByTopicContentId(int topicContentId) throws PersistentException {
		TWPublisherTopicContentCriteria criteria = new TWPublisherTopicContentCriteria();
		criteria.topicContentId.eq(topicContentId);
		criteria.setMaxResults(1);
		return criteria.uniqueTWPublisherTopicContent();
	}

	/**
	 * A new TWPublisherTopicContent of the current organization; nothing is persisted until it is
	 * saved.
	 */
	public static TWPublisherTopicContent createTWPublisherTopicContent() {
		TWPublisherTopicContent tWPublisherTopicContent = new TWPublisherTopicContent();
		tWPublisherTopicContent.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublisherTopicContent;
	}

	public static boolean save(TWPublisherTopicContent tWPublisherTopicContent) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublisherTopicContent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
