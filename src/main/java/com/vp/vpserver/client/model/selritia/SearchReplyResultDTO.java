package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A reply that matches a search: its content (escaped, shortened before the matched word) and when
 * it was posted (milliseconds).
 */
public class SearchReplyResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private long postAt;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getPostAt() {
		return postAt;
	}

	public void setPostAt(long postAt) {
		this.postAt = postAt;
	}
}
