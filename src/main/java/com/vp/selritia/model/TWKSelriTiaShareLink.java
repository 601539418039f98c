package com.vp.selritia.model;

/**
 * A share link of a diagram: its share code and the user who shared it.
 */
public class TWKSelriTiaShareLink {

	private String shareCode;
	private int sharedBy;

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	/** @param sharedBy the user info id of the user who shared the diagram */
	public void setSharedBy(int sharedBy) {
		this.sharedBy = sharedBy;
	}
}
