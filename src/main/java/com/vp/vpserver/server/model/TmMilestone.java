/*
 * A plain bean with one private field and one accessor pair per milestone column. It has no logic
 * and no object links; the project is referenced only by the number twProjectId.
 */
package com.vp.vpserver.server.model;

/**
 * A task milestone (task pool) of a project; twProjectId is the project's projectId, and
 * modifiedAt, in milliseconds, is null until it is first changed.
 */
public class TmMilestone {

	private int Id;
	/**
	 * The number TmMilestoneDAO.loadByMilestoneId searches for within the organization, kept apart
	 * from Id, the row key.
	 */
	private int milestoneId;
	private int twProjectId;
	private String name;
	/**
	 * Boxed, unlike most of the fields, so it can be null; unboxing getModifiedAt() into a long
	 * while it is unset throws NullPointerException.
	 */
	private Long modifiedAt;
	private String vpId;
	private String baggageId;
	private String description;
	private short status;
	private boolean defaultMilestone;
	/**
	 * A boxed Integer, so an unset value is null and stays distinct from zero working days.
	 */
	private Integer defaultTaskWorkingDays;
	/**
	 * A boxed Long: when unset it reads as null, not 0, so callers must check for null before
	 * unboxing.
	 */
	private Long defaultTaskDueDate;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getMilestoneId() {
		return milestoneId;
	}

	public void setMilestoneId(int value) {
		this.milestoneId = value;
	}

	public int getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(int value) {
		this.twProjectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public Long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Long value) {
		this.modifiedAt = value;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public boolean getDefaultMilestone() {
		return defaultMilestone;
	}

	public void setDefaultMilestone(boolean value) {
		this.defaultMilestone = value;
	}

	public Integer getDefaultTaskWorkingDays() {
		return defaultTaskWorkingDays;
	}

	public void setDefaultTaskWorkingDays(Integer value) {
		this.defaultTaskWorkingDays = value;
	}

	public Long getDefaultTaskDueDate() {
		return defaultTaskDueDate;
	}

	public void setDefaultTaskDueDate(Long value) {
		this.defaultTaskDueDate = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
