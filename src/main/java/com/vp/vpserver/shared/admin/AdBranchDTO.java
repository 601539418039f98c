package com.vp.vpserver.shared.admin;

/**
 * A branch or tag row of a project's branch list: its name and TW id, the features on, the project id,
 * its revision, the disk space it takes (cloud and embedded servers only), its member count, the time
 * of its last commit in milliseconds and whether it is a tag.
 */
public class AdBranchDTO {

	private String name;
	private boolean selritia;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean scrum;
	private int projectId;
	private int revisions;
	private String twId;
	private long size;
	private int members;
	private long lastCommit;
	private boolean tag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}
}
