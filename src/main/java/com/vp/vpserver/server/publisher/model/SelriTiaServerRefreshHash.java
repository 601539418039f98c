package com.vp.vpserver.server.publisher.model;

import java.util.TimeZone;

import app.project.ProjectLoader;

/**
 * The server side of a SelriTia client's refresh state, kept by client id in BackgroundServices:
 * the client's user and session key, its time zone, the search it shows, whether it shows the
 * shared diagrams and they have to be reloaded, and the project of the diagram it has open.
 */
public class SelriTiaServerRefreshHash {

	private volatile int userInfoId;
	private volatile String key;
	private volatile TimeZone timeZone;
	/** No search until the client searches, so paging on gives no topics. */
	private volatile ShowingSelriTiaSearch showingSearch = new ShowingSelriTiaSearch();
	private volatile boolean showingSharedDiagrams;
	private volatile boolean sharedDiagramsReload;
	private ProjectLoader projectLoader;

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}

	/** The key of the user's session. */
	public String getKey() {
		return key;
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

	/** Whether the client shows the diagrams shared to the user. */
	public boolean isShowingSharedDiagrams() {
		return showingSharedDiagrams;
	}

	public void setShowingSharedDiagrams(boolean showingSharedDiagrams) {
		this.showingSharedDiagrams = showingSharedDiagrams;
	}

	/** Whether the diagrams shared to the user changed since the client last listed them. */
	public boolean isSharedDiagramsReload() {
		return sharedDiagramsReload;
	}

	public void setSharedDiagramsReload(boolean sharedDiagramsReload) {
		this.sharedDiagramsReload = sharedDiagramsReload;
	}

	/** Keeps the project of the diagram the client opens, made when first asked for. */
	public synchronized ProjectLoader getProjectLoader() {
		if (projectLoader == null) {
			projectLoader = new ProjectLoader();
		}
		return projectLoader;
	}

	/** Lets go of the project of the diagram the client had open, if any. */
	public synchronized void closeProject() {
		if (projectLoader != null) {
			projectLoader.dispose();
			projectLoader = null;
		}
	}
}
