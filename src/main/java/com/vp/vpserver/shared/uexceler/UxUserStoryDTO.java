package com.vp.vpserver.shared.uexceler;

/**
 * A user story with its details: beside its id, model id and name, its number (userId), description,
 * status, whether it is in the backlog, the card ids of its epic (or user task), the ids of its
 * release, sprint and team, its story points, assignee, tag ids and modification time. An id is
 * null when the story has none.
 */
public class UxUserStoryDTO extends UxUserStoryBasicDTO {

	private String userId;
	private String description;
	private short status;
	private boolean backlog;
	private Integer epicId;
	private Integer releaseId;
	private Integer sprintId;
	private Integer teamId;
	private Double storyPoint;
	private Integer assigneeUserInfoId;
	private int[] tagIds;
	private long modifiedAt;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public boolean isBacklog() {
		return backlog;
	}

	public void setBacklog(boolean backlog) {
		this.backlog = backlog;
	}

	public Integer getEpicId() {
		return epicId;
	}

	public void setEpicId(Integer epicId) {
		this.epicId = epicId;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public Integer getSprintId() {
		return sprintId;
	}

	public void setSprintId(Integer sprintId) {
		this.sprintId = sprintId;
	}

	public Integer getTeamId() {
		return teamId;
	}

	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	public Double getStoryPoint() {
		return storyPoint;
	}

	public void setStoryPoint(Double storyPoint) {
		this.storyPoint = storyPoint;
	}

	public Integer getAssigneeUserInfoId() {
		return assigneeUserInfoId;
	}

	public void setAssigneeUserInfoId(Integer assigneeUserInfoId) {
		this.assigneeUserInfoId = assigneeUserInfoId;
	}

	public int[] getTagIds() {
		return tagIds;
	}

	public void setTagIds(int[] tagIds) {
		this.tagIds = tagIds;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
}
