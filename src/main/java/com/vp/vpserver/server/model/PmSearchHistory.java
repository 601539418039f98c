package com.vp.vpserver.server.model;

/**
 * One SelriTia search of a user: the words and when (searchAt, milliseconds) they were last
 * searched. searchByUserId is a userInfoId, which is unique across organizations, so the entry
 * carries no orgId.
 */
public class PmSearchHistory {

	private int Id;
	private int searchByUserId;
	private String words;
	private long searchAt;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSearchByUserId() {
		return searchByUserId;
	}

	public void setSearchByUserId(int value) {
		this.searchByUserId = value;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String value) {
		this.words = value;
	}

	public long getSearchAt() {
		return searchAt;
	}

	public void setSearchAt(long value) {
		this.searchAt = value;
	}
}
