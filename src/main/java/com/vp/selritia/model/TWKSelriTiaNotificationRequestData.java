package com.vp.selritia.model;

/**
 * Names one notification of the user by its id; for marking it, whether it is read.
 */
public class TWKSelriTiaNotificationRequestData extends TWKSelritiaRequestData {

	private int notificationId;
	private boolean read;

	public int getNotificationId() {
		return notificationId;
	}

	public boolean isRead() {
		return read;
	}
}
