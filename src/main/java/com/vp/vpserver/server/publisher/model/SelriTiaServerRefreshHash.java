package com.vp.vpserver.server.publisher.model;

import java.util.TimeZone;

/**
 * The server side of a SelriTia client's refresh state, kept by client id in BackgroundServices:
 * the client's user and session key, its time zone, the search it shows, and whether it shows the
 * shared diagrams and they have to be reloaded.
 */
public class SelriTiaServerRefreshHash {

	private volatile int userInfoId;
	private volatile String key;
	private volatile TimeZone timeZone;
	/** No search until the client searches, so paging on gives no topics. */
	private volatile ShowingSelriTiaSearch showingSearch = new ShowingSelriTiaSearch();
	private volatile boolean showingSharedDiagrams;
	private volatile boolean sharedDiagramsReload;

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	/**
	 * @param key the key of the user's session
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @param timeZone the client's time zone; null when unknown
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public ShowingSelriTiaSearch getShowingSearch() {
		return showingSearch;
	}

	public void setShowingSearch(ShowingSelriTiaSearch showingSearch) {
		this.showingSearch = showingSearch;
	}

	public void setShowingSharedDiagrams(boolean showingSharedDiagrams) {
		this.showingSharedDiagrams = showingSharedDiagrams;
	}

	public void setSharedDiagramsReload(boolean sharedDiagramsReload) {
		this.sharedDiagramsReload = sharedDiagramsReload;
	}
}
