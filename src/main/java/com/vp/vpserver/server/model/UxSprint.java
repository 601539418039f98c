/*
 * Holds a sprint as a mapped object filled through its accessors; it has no logic.
 */
package com.vp.vpserver.server.model;

/**
 * A sprint of a project; sprintId is its id within the organization.
 */
public class UxSprint {

	private int Id;
	private int sprintId;
	/**
	 * A string project id, unlike the int orgId.
	 */
	private String twProjectId;
	private String name;
	/**
	 * startDate and finishDate are Long and may be null; unboxing a null into a long throws
	 * NullPointerException.
	 */
	private Long startDate;
	private Long finishDate;
	/**
	 * setStatus takes a short, so an int constant must be cast, for example setStatus((short) 1).
	 */
	private short status;
	/**
	 * Held as a plain nullable id rather than as a TmMilestone reference, as TmTask holds its
	 * milestone.
	 */
	private Integer milestoneId;
	private String vpId;
	private String baggageId;
	/**
	 * Primitive long, so it is 0 on a new sprint until set.
	 */
	private long modifiedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSprintId() {
		return sprintId;
	}

	public void setSprintId(int value) {
		this.sprintId = value;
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

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long value) {
		this.startDate = value;
	}

	public Long getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Long value) {
		this.finishDate = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public Integer getMilestoneId() {
		return milestoneId;
	}

	public void setMilestoneId(Integer value) {
		this.milestoneId = value;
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
