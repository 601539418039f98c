/*
 * Holds one tag of a project with its display name, description, colors and inactive flag. A UxTag
 * is made by UxTagDAO.createUxTag, which sets orgId to the current organization, and written by
 * UxTagDAO.save.
 */
package com.vp.vpserver.server.model;

/**
 * A user story tag of a project; tagId is its id within the organization.
 */
public class UxTag {

	/**
	 * Row id, distinct from tagId; UxTagDAO.loadByTagId looks tags up by tagId, while
	 * UxTagCriteria.Id compares this one.
	 */
	private int Id;
	private int tagId;
	private String twProjectId;
	private String name;
	private String description;
	private String fgColor;
	private String bgColor;
	/**
	 * Defaults to false, so a new tag is active. An inactive tag keeps its row, and UxTagCriteria
	 * does not skip it unless a condition on inactive is added.
	 */
	private boolean inactive;
	private String vpId;
	private String baggageId;
	/**
	 * Defaults to 0 until set; UxTagCriteria compares it as a long.
	 */
	private long modifiedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int value) {
		this.tagId = value;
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

	public boolean getInactive() {
		return inactive;
	}

	public void setInactive(boolean value) {
		this.inactive = value;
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
