/*
 * Carries one file entry's state between the persistence layer and callers as plain properties:
 * each field has a matching getter and setter, and none of them checks or converts its value.
 */
package com.vp.vpserver.server.model;

/**
 * A file or directory kept in the repository of a project trunk (tWProject) or branch (tWBranch):
 * its current name, checksum and size, its parent directory, and PathInServer, the name of its
 * stored revision files.
 */
public class TWFileInfo {

	private int Id;
	private String TwId;
	private int Revision;
	private boolean Directory;
	private String CurrentName;
	private String CurrentChecksum;
	/**
	 * A long, unlike Revision, so sizes above Integer.MAX_VALUE fit.
	 */
	private long CurrentSize;
	private String PathInServer;
	/**
	 * Points to another TWFileInfo, so entries form a tree through parent links; setting it
	 * changes only this object and does not touch the parent.
	 */
	private TWFileInfo CurrentParent;
	private TWProject tWProject;
	private TWBranch tWBranch;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getTwId() {
		return TwId;
	}

	public void setTwId(String value) {
		this.TwId = value;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int value) {
		this.Revision = value;
	}

	public boolean getDirectory() {
		return Directory;
	}

	public void setDirectory(boolean value) {
		this.Directory = value;
	}

	public String getCurrentName() {
		return CurrentName;
	}

	public void setCurrentName(String value) {
		this.CurrentName = value;
	}

	public String getCurrentChecksum() {
		return CurrentChecksum;
	}

	public void setCurrentChecksum(String value) {
		this.CurrentChecksum = value;
	}

	public long getCurrentSize() {
		return CurrentSize;
	}

	public void setCurrentSize(long value) {
		this.CurrentSize = value;
	}

	public String getPathInServer() {
		return PathInServer;
	}

	public void setPathInServer(String value) {
		this.PathInServer = value;
	}

	public TWFileInfo getCurrentParent() {
		return CurrentParent;
	}

	public void setCurrentParent(TWFileInfo value) {
		this.CurrentParent = value;
	}

	/**
	 * The accessor names keep the field's lower-case t, so the bean property is tWProject (and
	 * tWBranch below), which matches the "tWProject" property path that TWBranchCriteria uses.
	 */
	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}

	public TWBranch gettWBranch() {
		return tWBranch;
	}

	public void settWBranch(TWBranch value) {
		this.tWBranch = value;
	}
}
