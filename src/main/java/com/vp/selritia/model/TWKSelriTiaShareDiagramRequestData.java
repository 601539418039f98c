package com.vp.selritia.model;

/**
 * Shares a diagram with users, or stops sharing it with them. A diagram shared for the first time
 * is published under the name and type the client shows it with.
 */
public class TWKSelriTiaShareDiagramRequestData extends TWKSelriTiaDiagramRequestData {

	private int[] userInfoIds;
	private String message;
	private String diagramName;
	private String diagramType;

	/** The users, by user info id. */
	public int[] getUserInfoIds() {
		return userInfoIds;
	}

	/** What the sharer tells the users; null for nothing. */
	public String getMessage() {
		return message;
	}

	public String getDiagramName() {
		return diagramName;
	}

	public String getDiagramType() {
		return diagramType;
	}
}
