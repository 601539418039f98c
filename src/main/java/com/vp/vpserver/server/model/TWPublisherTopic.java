/*
 * Holds one discussion topic: the project, diagram, wireframe state, model and composite ids it is
 * attached to (all strings), plus its title, status, action type, dates, author and posts. The
 * posts live in a private HashSet that the public replies collection reaches, and its callbacks
 * set or clear each post's replyToTopic. Nothing in this class fills lastReplyAt or orgId; callers
 * set them.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * A SelriTia discussion topic on a diagram (or on a model element of it): projectId and
 * diagramId are the TwId of the project or branch and the diagram's VP id; topicId is its id within
 * the organization. Its body and replies are the TWPublisherTopicContent rows in replies, in the
 * order they were stored.
 */
public class TWPublisherTopic {

	private int Id;
	private int topicId;
	/**
	 * These are plain strings rather than associations, so nothing in this class ties the topic to
	 * a loaded project, branch or diagram object.
	 */
	private String projectId;
	private String diagramId;
	private String wireframeStateId;
	private String modelId;
	private String compositeId;
	private String title;
	/**
	 * status and actionType are stored as plain ints and are not interpreted in this class.
	 */
	private int status;
	private int actionType;
	private Timestamp createDate;
	private Timestamp lastReplyAt;
	private int orgId;
	private VPUser author;
	/**
	 * A HashSet keeps no iteration order, so any sequence of posts has to come from their own
	 * fields, such as markIndex or postDate.
	 */
	private Set<TWPublisherTopicContent> ORM_Replies = new HashSet<TWPublisherTopicContent>();

	/**
	 * Body posts and replies alike point back through replyToTopic. The supplier is a getter
	 * reference, so a set swapped in by setORM_Replies is still the one that is read.
	 */
	public final TWPublisherTopicContentSetCollection replies = new TWPublisherTopicContentSetCollection(
			this::getORM_Replies, content -> content.setReplyToTopic(this),
			content -> content.setReplyToTopic(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int value) {
		this.topicId = value;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String value) {
		this.projectId = value;
	}

	public String getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(String value) {
		this.diagramId = value;
	}

	public String getWireframeStateId() {
		return wireframeStateId;
	}

	public void setWireframeStateId(String value) {
		this.wireframeStateId = value;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String value) {
		this.modelId = value;
	}

	public String getCompositeId() {
		return compositeId;
	}

	public void setCompositeId(String value) {
		this.compositeId = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int value) {
		this.actionType = value;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp value) {
		this.createDate = value;
	}

	public Timestamp getLastReplyAt() {
		return lastReplyAt;
	}

	public void setLastReplyAt(Timestamp value) {
		this.lastReplyAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUser getAuthor() {
		return author;
	}

	public void setAuthor(VPUser value) {
		this.author = value;
	}

	private Set<TWPublisherTopicContent> getORM_Replies() {
		return ORM_Replies;
	}

	private void setORM_Replies(Set<TWPublisherTopicContent> value) {
		this.ORM_Replies = value;
	}
}
