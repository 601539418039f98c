package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

import java.util.ArrayList;

/**
 * Model of a project whose members are changed: whether its Tasifier, publisher and UeXceler are
 * on, and the members (users and groups) taken off it.
 */
public class TSProject extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	private boolean tasifier;
	private boolean publisher;
	private boolean ueXceler;
	/**
	 * The users and groups taken off the project, in removal order; null when none was. Only
	 * memberships listed here are removed when the project is saved.
	 */
	public ArrayList<TSProjectUser> dissociationUsers;

	public boolean getTasifier() {
		return tasifier;
	}

	public boolean getPublisher() {
		return publisher;
	}

	public boolean getUeXceler() {
		return ueXceler;
	}
}
