package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class TWPublisherTopicDAO {

	/**
	 * The topic of that id within the current organization; null when there is none.
	 */
	public static TWPublisherTopic loadByTopicId(int topicId) throws PersistentException {
		TWPublisherTopicCriteria criteria = new TWPublisherTopicCriteria();
		criteria.topicId.eq(topicId);
		criteria.setMaxResults(1);
		return criteria.uniqueTWPublisherTopic();
	}

	/**
	 * A new TWPublisherTopic of the current organization; nothing is persisted until it is saved.
	 */
	public static TWPublisherTopic createTWPublisherTopic() {
		TWPublisherTopic tWPublisherTopic = new TWPublisherTopic();
		tWPublisherTopic.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return tWPublisherTopic;
	}

	public static boolean save(TWPublisherTopic tWPublisherTopic) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(tWPublisherTopic);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
