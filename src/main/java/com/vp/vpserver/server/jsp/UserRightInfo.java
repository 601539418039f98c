package com.vp.vpserver.server.jsp;

import java.io.Serializable;

/**
 * One named right of a user (such as "Create user") and whether it is granted.
 */
public class UserRightInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final boolean enable;

	public UserRightInfo(String key, boolean enable) {
		this.key = key;
		this.enable = enable;
	}

	public String getKey() {
		return key;
	}

	public boolean isEnable() {
		return enable;
	}
}
