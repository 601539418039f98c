package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A page of search results: the topics found (none when none is left) and whether more may follow.
 */
public class SearchResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private SearchTopicResultDTO[] topics = new SearchTopicResultDTO[0];
	private boolean hasMore;

	public SearchTopicResultDTO[] getTopics() {
		return topics;
	}

	public void setTopics(SearchTopicResultDTO[] topics) {
		this.topics = topics;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
