package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

import java.util.ArrayList;

/**
 * Model of a user group whose users are changed: the users taken off the group.
 */
public class TSUserGroup extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The users taken off the group, in removal order; null when none was. Only users listed here
	 * are removed when the group is saved.
	 */
	public ArrayList<TSUserGroupUser> dissociationUsers;
}
