package com.vp.selritia.model;

/**
 * Asks for the members of a project or branch.
 */
public class TWKSelriTiaGetProjectMembersRequestData extends TWKSelritiaRequestData {

	private String projectId;

	/** The TW id of the project or branch. */
	public String getProjectId() {
		return projectId;
	}
}
