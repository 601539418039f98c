package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * The refresh state a SelriTia client holds: its client id, under which the server keeps the
 * client's state, and the user info id of its user.
 */
public class SelriTiaClientRefreshHash implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;
	private int userInfoId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int userInfoId) {
		this.userInfoId = userInfoId;
	}
}
