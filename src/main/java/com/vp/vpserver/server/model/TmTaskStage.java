/*
 * Holds a task stage as a mapped object filled through its accessors; it carries no logic.
 */
package com.vp.vpserver.server.model;

/**
 * A stage of a task: its subject, the member assigned to it and its due time in milliseconds
 * (null when it has none).
 */
public class TmTaskStage {

	/**
	 * Id is the row id that TmTaskCriteria.activeStageId compares; stageId is stored separately
	 * and is not what that expression matches.
	 */
	private int Id;
	private int stageId;
	private String subject;
	private Long dueDate;
	private String description;
	/**
	 * effort is an Integer and, like dueDate, may be null; unboxing either without a check throws
	 * NullPointerException.
	 */
	private Integer effort;
	/**
	 * Primitive, so the completion flag is never null; it is false on a new stage.
	 */
	private boolean completed;
	private int orgId;
	/**
	 * The assigned member as an object; TmTaskStageCriteria.assignToId matches its Id property.
	 */
	private VPUserInfo assignTo;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getStageId() {
		return stageId;
	}

	public void setStageId(int value) {
		this.stageId = value;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		this.subject = value;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public void setDueDate(Long value) {
		this.dueDate = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public Integer getEffort() {
		return effort;
	}

	public void setEffort(Integer value) {
		this.effort = value;
	}

	public boolean getCompleted() {
		return completed;
	}

	public void setCompleted(boolean value) {
		this.completed = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUserInfo getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(VPUserInfo value) {
		this.assignTo = value;
	}
}
