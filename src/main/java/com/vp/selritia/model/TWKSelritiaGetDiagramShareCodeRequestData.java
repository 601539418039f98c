package com.vp.selritia.model;

/**
 * Asks for the share link of a diagram (or of a wireframe state in it), or to disable it.
 */
public class TWKSelritiaGetDiagramShareCodeRequestData extends TWKSelritiaRequestData {

	private String projectId;
	private String diagramId;
	private String wireframeStateID;
	private boolean share;
	private boolean all;
	private boolean generate;
	private boolean evaluation;

	/** The TW id of the project or branch. */
	public String getProjectId() {
		return projectId;
	}

	/** The diagram's VP id. */
	public String getDiagramId() {
		return diagramId;
	}

	/** The wireframe state's id; null for the diagram itself. */
	public String getWireframeStateID() {
		return wireframeStateID;
	}

	/** True to get a share link, false to disable the diagram's share link. */
	public boolean isShare() {
		return share;
	}

	/** True for all share links of the diagram, false for a share code of the client's user. */
	public boolean isAll() {
		return all;
	}

	/** True to make a share code when there is none. */
	public boolean isGenerate() {
		return generate;
	}

	public boolean isEvaluation() {
		return evaluation;
	}
}
