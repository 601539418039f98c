/*
 * Hands the client its past searches as a result; when the array is null, the serializer leaves it
 * out.
 */
package com.vp.selritia.model;

import com.vp.vpserver.client.model.selritia.SearchHistoryDTO;

/**
 * The user's searches, the latest first.
 */
public class TWKSelriTiaSearchHistoriesResultData extends TWKSelritiaResultData {

	private SearchHistoryDTO[] histories;

	public void setHistories(SearchHistoryDTO[] histories) {
		this.histories = histories;
	}
}
