package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A search a user made: the words searched and when (milliseconds).
 */
public class SearchHistoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String words;
	private long searchAt;

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public long getSearchAt() {
		return searchAt;
	}

	public void setSearchAt(long searchAt) {
		this.searchAt = searchAt;
	}
}
