package com.vp.selritia.model;

/**
 * The words to search the topics for.
 */
public class TWKSelriTiaSearchRequestData extends TWKSelritiaRequestData {

	private String searchText;

	public String getSearchText() {
		return searchText;
	}
}
