/*
 * Mapped record that links one TWFileInfo to one TWProjectRevision and holds the values of the
 * change. Its accessors only store and return fields, so neither reference is kept in step with
 * any collection on the other side.
 */
package com.vp.vpserver.server.model;

/**
 * What one project revision did to one file (Action, e.g. "C" for created) and the file's
 * checksum and size at that revision.
 */
public class TWFileRevision {

	private int Id;
	/**
	 * Stored separately from the tWProjectRevision reference; nothing in this class checks that
	 * the two agree.
	 */
	private int Revision;
	private String Action;
	private String Checksum;
	private long Size;
	private TWFileInfo tWFileInfo;
	private TWProjectRevision tWProjectRevision;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int value) {
		this.Revision = value;
	}

	public String getAction() {
		return Action;
	}

	public void setAction(String value) {
		this.Action = value;
	}

	public String getChecksum() {
		return Checksum;
	}

	public void setChecksum(String value) {
		this.Checksum = value;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long value) {
		this.Size = value;
	}

	public TWFileInfo gettWFileInfo() {
		return tWFileInfo;
	}

	public void settWFileInfo(TWFileInfo value) {
		this.tWFileInfo = value;
	}

	public TWProjectRevision gettWProjectRevision() {
		return tWProjectRevision;
	}

	public void settWProjectRevision(TWProjectRevision value) {
		this.tWProjectRevision = value;
	}
}
