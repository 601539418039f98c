package com.vp.selritia.model;

import common.topic.TopicContentDto;
import common.topic.TopicDto;

/**
 * Topics of a diagram (a page of them, and whether more follow), or one topic with its posts.
 */
public class TWKSelriTiaTopicsResultData extends TWKSelritiaResultData {

	private TopicDto topic;
	private TopicContentDto[] contents;
	private TopicDto[] topics;
	private boolean hasMore;

	public void setTopic(TopicDto topic) {
		this.topic = topic;
	}

	public void setContents(TopicContentDto[] contents) {
		this.contents = contents;
	}

	public void setTopics(TopicDto[] topics) {
		this.topics = topics;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
