package com.vp.selritia.model;

/**
 * A page of the topics that matched the client's search, and whether more pages follow.
 */
public class TWKSelritiaSearchResultData extends TWKSelritiaResultData {

	private TWKSearchTopicResult[] topics;
	private boolean hasMore;

	public void setTopics(TWKSearchTopicResult[] topics) {
		this.topics = topics;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
