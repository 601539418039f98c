package com.vp.vpserver.shared.admin;

/**
 * A single string value, such as the TW id of a group just created.
 */
public class AdStringDTO {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
