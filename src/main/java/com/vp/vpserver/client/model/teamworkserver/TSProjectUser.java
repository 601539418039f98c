package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

/**
 * A member of a project: a user, or a group when getGroup() is true, in which case getUserId()
 * holds the group id; and whether the member may commit (update the project).
 */
public class TSProjectUser extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	private int userId;
	private boolean group;
	private boolean commit;

	public int getUserId() {
		return userId;
	}

	public boolean getGroup() {
		return group;
	}

	public boolean getCommit() {
		return commit;
	}
}
