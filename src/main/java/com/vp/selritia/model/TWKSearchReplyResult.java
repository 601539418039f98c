package com.vp.selritia.model;

/**
 * A reply that matched a search: its (shortened) content and when it was posted.
 */
public class TWKSearchReplyResult {

	private String content;
	private long postAt;

	public void setContent(String content) {
		this.content = content;
	}

	/** @param postAt the time of posting in milliseconds since 1970 */
	public void setPostAt(long postAt) {
		this.postAt = postAt;
	}
}
