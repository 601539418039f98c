package com.vp.vpserver.server.publisher.model;

/**
 * The search a SelriTia client shows: the words searched and the ids of the matched topics not
 * handed out yet.
 */
public class ShowingSelriTiaSearch {

	private volatile String word;
	private volatile int[] matchedTopicIds;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	/**
	 * The database ids of the matched topics still to be shown; null before a search.
	 */
	public int[] getMatchedTopicIds() {
		return matchedTopicIds;
	}

	public void setMatchedTopicIds(int[] matchedTopicIds) {
		this.matchedTopicIds = matchedTopicIds;
	}
}
