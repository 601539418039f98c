package com.vp.vpserver.server.model;

import java.sql.Timestamp;

/**
 * A kept sign-in: the cookie value that signs a user in again, and when it was issued.
 */
public class VPServerSession {

	private int Id;
	private int UserId;
	private String SessionId;
	private Timestamp LoginTime;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String value) {
		this.SessionId = value;
	}

	public Timestamp getLoginTime() {
		return LoginTime;
	}

	public void setLoginTime(Timestamp value) {
		this.LoginTime = value;
	}
}
