package com.vp.vpserver.shared.admin;

/**
 * A group as a member's group list shows it: its TW id and name.
 */
public class AdGroupBasicDTO {

	private String twId;
	private String name;

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
