package com.vp.vpserver.server.model;

/**
 * The model element a story map activity was sent from: its VP id, model type and the
 * project revision it was read at (-1 when not yet read).
 */
public class ScModelElement {

	private int Id;
	private String name;
	private String vpId;
	private String modelType;
	private int vppRevision = -1;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String value) {
		this.modelType = value;
	}

	public int getVppRevision() {
		return vppRevision;
	}

	public void setVppRevision(int value) {
		this.vppRevision = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
