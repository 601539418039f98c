package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;

/**
 * A topic that matches a search: its action type, the publish diagram id and the VP id, wireframe
 * state id, project TW id, model id and composite id it is on, its topic id, its subject and
 * content (escaped), and its replies that match (null when none does).
 */
public class SearchTopicResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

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
	private SearchReplyResultDTO[] replies;

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(int diagramId) {
		this.diagramId = diagramId;
	}

	public String getDiagramVpId() {
		return diagramVpId;
	}

	public void setDiagramVpId(String diagramVpId) {
		this.diagramVpId = diagramVpId;
	}

	public String getWireframeStateId() {
		return wireframeStateId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public String getProjectTwId() {
		return projectTwId;
	}

	public void setProjectTwId(String projectTwId) {
		this.projectTwId = projectTwId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getCompositeId() {
		return compositeId;
	}

	public void setCompositeId(String compositeId) {
		this.compositeId = compositeId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public SearchReplyResultDTO[] getReplies() {
		return replies;
	}

	public void setReplies(SearchReplyResultDTO[] replies) {
		this.replies = replies;
	}
}
