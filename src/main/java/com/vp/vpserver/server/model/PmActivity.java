package com.vp.vpserver.server.model;

/**
 * A work item (activity) that process map cells can be assigned: its file, stored under the folder
 * of its availableType by the bare name in filePath, and the details read from the file's info.
 * activityId is the id the file gives it; visibility is 2 or 3; lastUpdatedAt is in milliseconds.
 */
public class PmActivity {

	private int Id;
	private String activityId;
	private String name;
	private String author;
	private String category;
	private String description;
	private String activityType;
	private String filePath;
	private short visibility;
	private short availableType;
	private float vpVersion;
	private long lastUpdatedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String value) {
		this.activityId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String value) {
		this.author = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		this.category = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String value) {
		this.activityType = value;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String value) {
		this.filePath = value;
	}

	public short getVisibility() {
		return visibility;
	}

	public void setVisibility(short value) {
		this.visibility = value;
	}

	public short getAvailableType() {
		return availableType;
	}

	public void setAvailableType(short value) {
		this.availableType = value;
	}

	public float getVpVersion() {
		return vpVersion;
	}

	public void setVpVersion(float value) {
		this.vpVersion = value;
	}

	public long getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(long value) {
		this.lastUpdatedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
