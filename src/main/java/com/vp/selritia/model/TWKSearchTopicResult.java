package com.vp.selritia.model;

/**
 * A topic that matched a search: where it is posted (project, diagram, wireframe state, model
 * element), its subject and body, and the replies that matched.
 */
public class TWKSearchTopicResult {

	private int actionType;
	private int diagramId;
	private String diagramVpId;
	private String wireframeStateId;
	private String projectTwId;
	private int topicId;
	private String modelId;
	private String compositeId;
	private String subject;
	private String content;
	private TWKSearchReplyResult[] replies;

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/** @param diagramId the id of the published diagram */
	public void setDiagramId(int diagramId) {
		this.diagramId = diagramId;
	}

	public void setDiagramVpId(String diagramVpId) {
		this.diagramVpId = diagramVpId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public void setProjectTwId(String projectTwId) {
		this.projectTwId = projectTwId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setCompositeId(String compositeId) {
		this.compositeId = compositeId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** @param content the topic's body */
	public void setContent(String content) {
		this.content = content;
	}

	/** @param replies the replies that matched; null when none did */
	public void setReplies(TWKSearchReplyResult[] replies) {
		this.replies = replies;
	}
}
