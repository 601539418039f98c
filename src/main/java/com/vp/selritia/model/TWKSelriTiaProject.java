package com.vp.selritia.model;

/**
 * A project or branch shared to the user of a SelriTia client: its TW id and display name.
 */
public class TWKSelriTiaProject {

	private String twId;
	private String name;

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public void setName(String name) {
		this.name = name;
	}
}
