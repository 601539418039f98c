package com.vp.vpserver.server.jsp;

import java.io.Serializable;

/**
 * The license session behind a web login, kept in the HTTP session: its id (the license token)
 * and the user's id, name, state and rights as the license lookup reported them.
 */
public class ClientSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionId;
	private UserRightInfo[] userRightInfo;
	private boolean active;
	private String userId;
	private String userName;

	public ClientSessionInfo(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * May be null when the license reported no rights.
	 */
	public UserRightInfo[] getUserRightInfo() {
		return userRightInfo;
	}

	public void setUserRightInfo(UserRightInfo[] userRightInfo) {
		this.userRightInfo = userRightInfo;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
