package com.vp.vpserver.server.model;

/**
 * A temporary project file (path relative to the organization's repository folder) of the project
 * with projectTwId, and when it was last used (lastAccess, in milliseconds); idle files are
 * deleted by the cleanup thread.
 */
public class TwProjectAccess {

	private int Id;
	private String path;
	private String projectTwId;
	private long lastAccess;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getProjectTwId() {
		return projectTwId;
	}

	public void setProjectTwId(String value) {
		this.projectTwId = value;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long value) {
		this.lastAccess = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
