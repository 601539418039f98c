package com.vp.vpserver.server.model;

import java.sql.Timestamp;

/**
 * A notification for one user about a published diagram: a new post or reply (types 1, 2,
 * 5), a commit (3) or a share (6, 7). diagramId is the TWPublishDiagram's Id, and projectId the Id of
 * the project or of the branch whose TwId is twProjectId. isRead stops the pending mail.
 */
public class TWPublisherUpdate {

	private int Id;
	private int type;
	private int actionType;
	private int diagramId;
	private int projectId;
	private String twProjectId;
	private int revision;
	private String summary;
	private Timestamp updateDate;
	private boolean isRead;
	private int orgId;
	private VPUser user;
	private VPUser updateBy;
	private TWPublisherTopicContent topicContent;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int value) {
		this.actionType = value;
	}

	public int getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(int value) {
		this.diagramId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(String value) {
		this.twProjectId = value;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int value) {
		this.revision = value;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String value) {
		this.summary = value;
	}

	public Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Timestamp value) {
		this.updateDate = value;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean value) {
		this.isRead = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUser getUser() {
		return user;
	}

	public void setUser(VPUser value) {
		this.user = value;
	}

	public VPUser getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(VPUser value) {
		this.updateBy = value;
	}

	public TWPublisherTopicContent getTopicContent() {
		return topicContent;
	}

	public void setTopicContent(TWPublisherTopicContent value) {
		this.topicContent = value;
	}
}
