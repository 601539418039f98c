package com.vp.vpserver.server.scrum.rest.model;

/**
 * One connected scrum client (a browser page): the license session and user it runs as, the
 * project it has open and the view it shows.
 */
public class ScClientInfo {

	/** The views of a scrum client. */
	public enum Showing {
		StoryMap
	}

	private final String sessionId;
	private final int userInfoId;
	private volatile int projectId;
	private volatile Showing showing;

	public ScClientInfo(String sessionId, int userInfoId) {
		this.sessionId = sessionId;
		this.userInfoId = userInfoId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUserInfoId() {
		return userInfoId;
	}

	/**
	 * The project the client has open, 0 before one is selected.
	 */
	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public void setShowing(Showing showing) {
		this.showing = showing;
	}
}
