package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A project or branch shared to a SelriTia user: its TW id and the name shown (a branch as "project
 * [branch]").
 */
public class SelriTiaProjectDTO implements Serializable {

	private static final long serialVersionUID = 1L;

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
