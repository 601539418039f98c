package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

/**
 * A project of a user or user group, by the id of the project, and whether the user or group may
 * commit (update the project).
 */
public class TSUserProject extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	private int id;
	private boolean commit;

	public int getId() {
		return id;
	}

	public boolean getCommit() {
		return commit;
	}
}
