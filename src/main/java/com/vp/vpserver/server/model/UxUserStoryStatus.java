/*
 * Bean with no logic: each field has a getter and setter that store and return the value as given.
 */
package com.vp.vpserver.server.model;

/**
 * A user story status of a project (twProjectId is the project's TwId), ordered by
 * projectListIndex. statusId, counted from 1 within the project, is the value of
 * UxUserStory.status. A readOnly status closes its stories; readOnlyExceptConfirmations leaves
 * only their confirmations open.
 */
public class UxUserStoryStatus {

	/**
	 * The persistent identifier, named "Id" in the criteria; distinct from statusId.
	 */
	private int Id;
	/**
	 * A short holds at most 32767; a caller casting a larger int wraps, e.g. (short) 32768 gives
	 * -32768.
	 */
	private short statusId;
	private String twProjectId;
	private String name;
	private String description;
	private String fgColor;
	private String bgColor;
	/**
	 * The three booleans start false, so a new status is neither readOnly nor
	 * readOnlyExceptConfirmations until set.
	 */
	private boolean allConfirmationsCompleted;
	private boolean readOnlyExceptConfirmations;
	private boolean readOnly;
	/**
	 * Only stored here; no sorting happens in this class, so the order depends on the queries that
	 * read it.
	 */
	private int projectListIndex;
	private String vpId;
	private String baggageId;
	/**
	 * Starts at 0, and the setters of other fields never update it.
	 */
	private long modifiedAt;
	/**
	 * Starts at 0; UxUserStoryStatusDAO.createUxUserStoryStatus sets it to the current
	 * organization, and the criteria classes filter on it.
	 */
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public short getStatusId() {
		return statusId;
	}

	public void setStatusId(short value) {
		this.statusId = value;
	}

	public String getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(String value) {
		this.twProjectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getFgColor() {
		return fgColor;
	}

	public void setFgColor(String value) {
		this.fgColor = value;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String value) {
		this.bgColor = value;
	}

	public boolean getAllConfirmationsCompleted() {
		return allConfirmationsCompleted;
	}

	public void setAllConfirmationsCompleted(boolean value) {
		this.allConfirmationsCompleted = value;
	}

	public boolean getReadOnlyExceptConfirmations() {
		return readOnlyExceptConfirmations;
	}

	public void setReadOnlyExceptConfirmations(boolean value) {
		this.readOnlyExceptConfirmations = value;
	}

	public boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	public int getProjectListIndex() {
		return projectListIndex;
	}

	public void setProjectListIndex(int value) {
		this.projectListIndex = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getBaggageId() {
		return baggageId;
	}

	public void setBaggageId(String value) {
		this.baggageId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
