package com.vp.selritia.model;

/**
 * The first request of a client: logs it in to SelriTia.
 */
public class TWKSelritiaInitRequestData extends TWKSelritiaRequestData {

	private Integer timeZoneOffset;

	/** The client's offset from UTC in milliseconds; null when unknown. */
	public Integer getTimeZoneOffset() {
		return timeZoneOffset;
	}
}
