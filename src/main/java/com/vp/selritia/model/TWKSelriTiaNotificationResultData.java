/*
 * Carries one notification in a result, beside the error message and refresh hash that every
 * result holds.
 */
package com.vp.selritia.model;

/**
 * One notification of the user.
 */
public class TWKSelriTiaNotificationResultData extends TWKSelritiaResultData {

	private TWKSelriTiaNotification notification;

	public void setNotification(TWKSelriTiaNotification notification) {
		this.notification = notification;
	}
}
