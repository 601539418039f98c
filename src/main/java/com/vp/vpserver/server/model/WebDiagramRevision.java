/*
 * Holds one revision row as a plain bean: its number, its time, the user info id of whoever saved
 * it, and the diagram it belongs to.
 */
package com.vp.vpserver.server.model;

/**
 * A saved revision of a web diagram; modifiedAt is in milliseconds.
 */
public class WebDiagramRevision {

	private int Id;
	private int revision;
	private long modifiedAt;
	private int updateByUserInfoId;
	/**
	 * WebDiagram keeps no set of revisions, so this reference is the only link between them;
	 * WebDiagramRevisionCriteria filters through its Id.
	 */
	private WebDiagram diagram;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int value) {
		this.revision = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public int getUpdateByUserInfoId() {
		return updateByUserInfoId;
	}

	public void setUpdateByUserInfoId(int value) {
		this.updateByUserInfoId = value;
	}

	public WebDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(WebDiagram value) {
		this.diagram = value;
	}
}
