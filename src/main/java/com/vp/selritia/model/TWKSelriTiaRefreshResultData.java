package com.vp.selritia.model;

/**
 * What changed for the client since it last refreshed: whether the shared diagrams it shows must
 * be listed again, and how many of the user's notifications are unread.
 */
public class TWKSelriTiaRefreshResultData extends TWKSelritiaResultData {

	private boolean sharedDiagramsReload;
	private int unreadNotificationCount;

	public void setSharedDiagramsReload(boolean sharedDiagramsReload) {
		this.sharedDiagramsReload = sharedDiagramsReload;
	}

	public void setUnreadNotificationCount(int unreadNotificationCount) {
		this.unreadNotificationCount = unreadNotificationCount;
	}
}
