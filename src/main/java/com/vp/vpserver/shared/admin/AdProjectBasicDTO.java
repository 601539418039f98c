package com.vp.vpserver.shared.admin;

/**
 * A project as lists show it: its display name, the id of its folder (null at the top level) and its
 * TW id.
 */
public class AdProjectBasicDTO {

	private String name;
	private Integer folderId;
	private String twId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getFolderId() {
		return folderId;
	}

	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}
}
