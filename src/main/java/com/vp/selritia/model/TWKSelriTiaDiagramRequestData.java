package com.vp.selritia.model;

/**
 * Names a published diagram as a SelriTia client knows it: the TW id of its project or branch, its
 * id in the project and its wireframe state (null for the diagram itself).
 */
public class TWKSelriTiaDiagramRequestData extends TWKSelritiaRequestData {

	private String projectId;
	private String diagramId;
	private String wireframeStateId;

	public String getProjectId() {
		return projectId;
	}

	public String getDiagramId() {
		return diagramId;
	}

	public String getWireframeStateId() {
		return wireframeStateId;
	}
}
