package com.vp.selritia.model;

/**
 * The token of the user's mobile device, to which notifications are pushed (null or empty: none).
 */
public class TWKSelriTiaUpdateDeviceTokenRequestData extends TWKSelritiaRequestData {

	private String deviceToken;

	public String getDeviceToken() {
		return deviceToken;
	}
}
