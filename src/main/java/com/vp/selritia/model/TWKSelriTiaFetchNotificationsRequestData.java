package com.vp.selritia.model;

/**
 * Asks for the next page of the user's notifications: those after the first offset ones.
 */
public class TWKSelriTiaFetchNotificationsRequestData extends TWKSelritiaRequestData {

	private int offset;

	public int getOffset() {
		return offset;
	}
}
