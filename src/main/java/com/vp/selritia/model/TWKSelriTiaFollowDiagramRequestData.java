package com.vp.selritia.model;

/**
 * Asks to follow or stop following a published diagram.
 */
public class TWKSelriTiaFollowDiagramRequestData extends TWKSelritiaRequestData {

	private String diagramId;
	private String projectId;
	private boolean follow;

	/** The diagram's VP id. */
	public String getDiagramId() {
		return diagramId;
	}

	/** The TW id of the project or branch the diagram is published in; null for any. */
	public String getProjectId() {
		return projectId;
	}

	/** True to follow, false to stop following. */
	public boolean isFollow() {
		return follow;
	}
}
