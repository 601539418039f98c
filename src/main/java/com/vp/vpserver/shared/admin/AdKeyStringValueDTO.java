package com.vp.vpserver.shared.admin;

/**
 * A key and a string value; an invitation uses the key for the e-mail and the value for the name.
 */
public class AdKeyStringValueDTO {

	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
