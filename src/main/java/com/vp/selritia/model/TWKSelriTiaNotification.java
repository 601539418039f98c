package com.vp.selritia.model;

/**
 * A notification of the user about a published diagram: its id and type (1, 2, 5 a post or reply,
 * 3 a commit, 6 and 7 a share), whether it is read, the diagram (its number, id in the project,
 * wireframe state and name) and its project or branch, the revision and summary, when and by whom
 * (user info id and name) it was caused, and for a post or reply its topic and text.
 */
public class TWKSelriTiaNotification {

	private int id;
	private int type;
	private int actionType;
	private boolean read;
	private int diagramId;
	private String diagramVpId;
	private String wireframeStateId;
	private String diagramName;
	private String projectTwId;
	private int revision;
	private String summary;
	private long updateDate;
	private int updateBy;
	private String updateByName;
	private Integer topicId;
	private String content;

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setDiagramId(int diagramId) {
		this.diagramId = diagramId;
	}

	public void setDiagramVpId(String diagramVpId) {
		this.diagramVpId = diagramVpId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public void setDiagramName(String diagramName) {
		this.diagramName = diagramName;
	}

	public void setProjectTwId(String projectTwId) {
		this.projectTwId = projectTwId;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	public void setUpdateBy(int updateBy) {
		this.updateBy = updateBy;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}

	public void setTopicId(Integer topicId) {
		this.topicId = topicId;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
