/*
 * Holds one user story with its text, ordering indexes, estimates, scheduling links and child
 * collections. Scalar fields map columns, while epic, release, sprint and team are references to
 * other entities. Tags, logs and references are sets held under ORM_-prefixed names that
 * UxUserStoryCriteria queries. Boxed fields such as completedAt, storyPoint and taskId can be null
 * for an unset value, while primitive fields always hold a number or flag, defaulting to 0 or
 * false.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A user story of a project (twProjectId is the project's TwId). userStoryId is its id within
 * the organization and userId the number shown to users; status is a UxUserStoryStatus statusId. A
 * deleted story keeps its row with deleted set.
 */
public class UxUserStory {

	/**
	 * Row id, which UxUserStoryCriteria.Id and the userStory.Id paths of other criteria compare;
	 * it is distinct from userStoryId and userId.
	 */
	private int Id;
	private int userStoryId;
	private String userId;
	private String twProjectId;
	private String name;
	private String modelId;
	private String vpId;
	private String baggageId;
	private short status;
	/**
	 * Defaults to false. A deleted story keeps its row and UxUserStoryCriteria filters only on
	 * orgId by itself, so queries return deleted stories unless a condition on deleted is added.
	 */
	private boolean deleted;
	private boolean backlog;
	private int useCaseListIndex;
	/**
	 * Nullable, unlike the primitive useCaseListIndex: null means no value, whereas an unset int
	 * index reads as 0.
	 */
	private Integer useCaseStatementId;
	private long modifiedAt;
	/**
	 * UxUserStoryCriteria has no expression for this field or for sprintListIndex, completedAt,
	 * kanbanStatusListIndex, storyPoint, risk, effort, days, assigneeUserInfoId, spike,
	 * backlogListIndex, taskId, splitFromUserStoryId, team or followers. A query therefore cannot
	 * filter on them through its public fields.
	 */
	private String description;
	private int sprintListIndex;
	/**
	 * A Long, so null marks a story with no completion time. Reading it into a long unboxes it and
	 * throws NullPointerException when it is null.
	 */
	private Long completedAt;
	private int kanbanStatusListIndex;
	private Double storyPoint;
	private Short risk;
	private Short effort;
	private Double days;
	private Integer assigneeUserInfoId;
	private boolean spike;
	private int backlogListIndex;
	private Integer taskId;
	private Integer splitFromUserStoryId;
	private int orgId;
	private ScCard epic;
	private ScRelease release;
	private UxSprint sprint;
	private ScTeam team;
	/**
	 * Each set starts empty, so getFollowers, getTags and getReferences return an empty set on a
	 * new story rather than null, until a setter replaces it.
	 */
	private Set<VPUserInfo> followers = new HashSet<VPUserInfo>();
	private Set<UxUserStoryTag> ORM_Tags = new HashSet<UxUserStoryTag>();
	private Set<UxUserStoryLog> ORM_Logs = new HashSet<UxUserStoryLog>();
	private Set<UxUserStoryReference> ORM_References = new HashSet<UxUserStoryReference>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getUserStoryId() {
		return userStoryId;
	}

	public void setUserStoryId(int value) {
		this.userStoryId = value;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String value) {
		this.userId = value;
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

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String value) {
		this.modelId = value;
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

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean value) {
		this.deleted = value;
	}

	public boolean getBacklog() {
		return backlog;
	}

	public void setBacklog(boolean value) {
		this.backlog = value;
	}

	public int getUseCaseListIndex() {
		return useCaseListIndex;
	}

	public void setUseCaseListIndex(int value) {
		this.useCaseListIndex = value;
	}

	public Integer getUseCaseStatementId() {
		return useCaseStatementId;
	}

	public void setUseCaseStatementId(Integer value) {
		this.useCaseStatementId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public int getSprintListIndex() {
		return sprintListIndex;
	}

	public void setSprintListIndex(int value) {
		this.sprintListIndex = value;
	}

	public Long getCompletedAt() {
		return completedAt;
	}

	public void setCompletedAt(Long value) {
		this.completedAt = value;
	}

	public int getKanbanStatusListIndex() {
		return kanbanStatusListIndex;
	}

	public void setKanbanStatusListIndex(int value) {
		this.kanbanStatusListIndex = value;
	}

	public Double getStoryPoint() {
		return storyPoint;
	}

	public void setStoryPoint(Double value) {
		this.storyPoint = value;
	}

	public Short getRisk() {
		return risk;
	}

	public void setRisk(Short value) {
		this.risk = value;
	}

	public Short getEffort() {
		return effort;
	}

	public void setEffort(Short value) {
		this.effort = value;
	}

	public Double getDays() {
		return days;
	}

	public void setDays(Double value) {
		this.days = value;
	}

	public Integer getAssigneeUserInfoId() {
		return assigneeUserInfoId;
	}

	public void setAssigneeUserInfoId(Integer value) {
		this.assigneeUserInfoId = value;
	}

	public boolean getSpike() {
		return spike;
	}

	public void setSpike(boolean value) {
		this.spike = value;
	}

	public int getBacklogListIndex() {
		return backlogListIndex;
	}

	public void setBacklogListIndex(int value) {
		this.backlogListIndex = value;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer value) {
		this.taskId = value;
	}

	public Integer getSplitFromUserStoryId() {
		return splitFromUserStoryId;
	}

	public void setSplitFromUserStoryId(Integer value) {
		this.splitFromUserStoryId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public ScCard getEpic() {
		return epic;
	}

	public void setEpic(ScCard value) {
		this.epic = value;
	}

	public ScRelease getRelease() {
		return release;
	}

	public void setRelease(ScRelease value) {
		this.release = value;
	}

	public UxSprint getSprint() {
		return sprint;
	}

	public void setSprint(UxSprint value) {
		this.sprint = value;
	}

	public ScTeam getTeam() {
		return team;
	}

	public void setTeam(ScTeam value) {
		this.team = value;
	}

	/** The tags of the user story. */
	public Set<UxUserStoryTag> getTags() {
		// Returns the held set itself, so adding or removing UxUserStoryTag objects through it
		// changes this story's tag set directly.
		return ORM_Tags;
	}

	/** The diagrams, files and links the user story refers to. */
	public Set<UxUserStoryReference> getReferences() {
		return ORM_References;
	}

	public Set<VPUserInfo> getFollowers() {
		return followers;
	}

	public void setFollowers(Set<VPUserInfo> value) {
		this.followers = value;
	}

	/**
	 * These private accessors provide the ORM_Tags, ORM_Logs and ORM_References properties that
	 * UxUserStoryCriteria names. The logs set has no public getter here, so it is reached through
	 * queries such as UxUserStoryCriteria.createLogsCriteria.
	 */
	private Set<UxUserStoryTag> getORM_Tags() {
		return ORM_Tags;
	}

	private void setORM_Tags(Set<UxUserStoryTag> value) {
		this.ORM_Tags = value;
	}

	private Set<UxUserStoryLog> getORM_Logs() {
		return ORM_Logs;
	}

	private void setORM_Logs(Set<UxUserStoryLog> value) {
		this.ORM_Logs = value;
	}

	private Set<UxUserStoryReference> getORM_References() {
		return ORM_References;
	}

	private void setORM_References(Set<UxUserStoryReference> value) {
		this.ORM_References = value;
	}
}
