package com.vp.vpserver.server.model;

/**
 * A merge record of a branch: type 1 for a merge between a branch and its trunk (tWProject), 2 for
 * a merge between two branches (fromTwBranch); lastMergedRevision is the last merged revision and
 * revision lists the merged revisions.
 */
public class TWMergedRevisionInfo {

	private int Id;
	private int type;
	private int lastMergedRevision;
	private String revision;
	private TWBranch tWBranch;
	private TWProject tWProject;
	private TWBranch fromTwBranch;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}

	public int getLastMergedRevision() {
		return lastMergedRevision;
	}

	public void setLastMergedRevision(int value) {
		this.lastMergedRevision = value;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String value) {
		this.revision = value;
	}

	public TWBranch gettWBranch() {
		return tWBranch;
	}

	public void settWBranch(TWBranch value) {
		this.tWBranch = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}

	public TWBranch getFromTwBranch() {
		return fromTwBranch;
	}

	public void setFromTwBranch(TWBranch value) {
		this.fromTwBranch = value;
	}
}
