package com.vp.selritia.model;

/**
 * A request of a SelriTia (mobile) client: its kind and its data. The data is of the class that
 * {@link TWKSelritiaSerializer} gives the kind.
 */
public class TWKSelritiaRequest {

	private TWKSelritiaRequestType requestType;
	private TWKSelritiaRequestData requestData;

	public TWKSelritiaRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(TWKSelritiaRequestType requestType) {
		this.requestType = requestType;
	}

	public TWKSelritiaRequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(TWKSelritiaRequestData requestData) {
		this.requestData = requestData;
	}
}
