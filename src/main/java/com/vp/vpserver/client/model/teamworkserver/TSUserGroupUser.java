package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

/**
 * A user of a user group, by the id of the user.
 */
public class TSUserGroupUser extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	private int userId;

	public int getUserId() {
		return userId;
	}
}
