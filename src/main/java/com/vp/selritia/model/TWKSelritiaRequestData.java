package com.vp.selritia.model;

/**
 * The data every SelriTia request carries: the client's refresh hash (as the last result handed it
 * out, null before the client has one) and the client's time zone id. Requests of most kinds carry
 * more in a subclass.
 */
public class TWKSelritiaRequestData {

	private String clientRefreshHash;
	private String timeZoneId;

	public String getClientRefreshHash() {
		return clientRefreshHash;
	}

	public void setClientRefreshHash(String clientRefreshHash) {
		this.clientRefreshHash = clientRefreshHash;
	}

	/** The client's time zone id, such as "Europe/Paris"; null when the client sent none. */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
