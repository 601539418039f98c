package com.vp.vpserver.shared.webdiagram;

/**
 * A shape copied to another project: its old id, its new id and VP id, the id of the new diagram it
 * is on, and its name and model type.
 */
public class WDShapeIdMapDTO {

	private String oldId;
	private String newId;
	private String newVpId;
	private String newDiagramId;
	private String name;
	private String modelType;

	public String getOldId() {
		return oldId;
	}

	public void setOldId(String oldId) {
		this.oldId = oldId;
	}

	public String getNewId() {
		return newId;
	}

	public void setNewId(String newId) {
		this.newId = newId;
	}

	public String getNewVpId() {
		return newVpId;
	}

	public void setNewVpId(String newVpId) {
		this.newVpId = newVpId;
	}

	public String getNewDiagramId() {
		return newDiagramId;
	}

	public void setNewDiagramId(String newDiagramId) {
		this.newDiagramId = newDiagramId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
}
