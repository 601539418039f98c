package com.vp.selritia.model;

/**
 * A page of the user's notifications, newest first, whether more follow, and how many of all the
 * user's notifications are unread.
 */
public class TWKSelriTiaNotificationsResultData extends TWKSelritiaResultData {

	private TWKSelriTiaNotification[] notifications;
	private boolean hasMore;
	private int unreadNotificationCount;

	public void setNotifications(TWKSelriTiaNotification[] notifications) {
		this.notifications = notifications;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setUnreadNotificationCount(int unreadNotificationCount) {
		this.unreadNotificationCount = unreadNotificationCount;
	}
}
