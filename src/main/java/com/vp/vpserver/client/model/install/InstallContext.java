package com.vp.vpserver.client.model.install;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the install wizard collected: the repository folder and the users of an old install to
 * import.
 */
public class InstallContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private String repositoryFolder;
	private List<TeamworkExistingUser> teamworkExistingUsers = new ArrayList<TeamworkExistingUser>();

	/**
	 * The folder chosen for the repository, or null for the default location.
	 */
	public String getRepositoryFolder() {
		return repositoryFolder;
	}

	/**
	 * A copy of the users to import, in the order they were given; empty, never null.
	 */
	public TeamworkExistingUser[] toTeamworkExistingUsersArray() {
		if (teamworkExistingUsers == null) {
			return new TeamworkExistingUser[0];
		}
		return teamworkExistingUsers.toArray(new TeamworkExistingUser[teamworkExistingUsers.size()]);
	}
}
