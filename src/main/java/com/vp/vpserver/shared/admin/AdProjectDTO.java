package com.vp.vpserver.shared.admin;

/**
 * A project row of the admin project list: the features it has on, its id and revision, the disk
 * space it takes (cloud and embedded servers only), whether the current user manages its members,
 * its member count and the time of its last commit in milliseconds.
 */
public class AdProjectDTO extends AdProjectBasicDTO {

	private boolean selritia;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean scrum;
	private int projectId;
	private int revisions;
	private long size;
	private boolean projectAdmin;
	private int members;
	private long lastCommit;

	public boolean isSelritia() {
		return selritia;
	}

	public void setSelritia(boolean selritia) {
		this.selritia = selritia;
	}

	public boolean isTasifier() {
		return tasifier;
	}

	public void setTasifier(boolean tasifier) {
		this.tasifier = tasifier;
	}

	public boolean isUeXceler() {
		return ueXceler;
	}

	public void setUeXceler(boolean ueXceler) {
		this.ueXceler = ueXceler;
	}

	public boolean isScrum() {
		return scrum;
	}

	public void setScrum(boolean scrum) {
		this.scrum = scrum;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public int getRevisions() {
		return revisions;
	}

	public void setRevisions(int revisions) {
		this.revisions = revisions;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isProjectAdmin() {
		return projectAdmin;
	}

	public void setProjectAdmin(boolean projectAdmin) {
		this.projectAdmin = projectAdmin;
	}

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
	}

	public long getLastCommit() {
		return lastCommit;
	}

	public void setLastCommit(long lastCommit) {
		this.lastCommit = lastCommit;
	}
}
