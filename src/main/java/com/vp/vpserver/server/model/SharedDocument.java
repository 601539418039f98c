package com.vp.vpserver.server.model;

/**
 * A share of a web diagram (diagramId as WebDiagram.getDiagramId numbers it) by the user with
 * sharedFromUserInfoId; type 'p' marks a community share.
 */
public class SharedDocument {

	private int Id;
	private int diagramId;
	private char type;
	private int sharedFromUserInfoId;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(int value) {
		this.diagramId = value;
	}

	public char getType() {
		return type;
	}

	public void setType(char value) {
		this.type = value;
	}

	public int getSharedFromUserInfoId() {
		return sharedFromUserInfoId;
	}

	public void setSharedFromUserInfoId(int value) {
		this.sharedFromUserInfoId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
