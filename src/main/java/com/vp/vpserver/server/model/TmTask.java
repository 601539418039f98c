/*
 * Holds a task as a mapped object that the persistence layer fills through its accessors. Its
 * milestone, active stage and assignee are held as object references, and its tags, attachments
 * and followers as sets. TmTaskCriteria and TmTaskDetachedCriteria query it by these property
 * names, and each accessor only reads or writes one field.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A task of a milestone. Its active stage says who works on it now; status 1 is open, 3
 * completed (verifyBy, a userInfoId, then verifies it) and 4 closed.
 */
public class TmTask {

	/**
	 * Id is the row id; taskId is the task's id within the organization, which
	 * TmTaskDAO.loadByTaskId looks up.
	 */
	private int Id;
	private int taskId;
	/**
	 * setStatus takes a short, so an int constant must be cast, for example setStatus((short) 3)
	 * to mark the task completed.
	 */
	private short status;
	/**
	 * verifyBy, start and parentTaskId are wrapper types and may be null; unboxing them without a
	 * check throws NullPointerException.
	 */
	private Integer verifyBy;
	private int milestoneListIndex;
	private long modifiedAt;
	private String vpId;
	private String baggageId;
	private Long start;
	private Integer parentTaskId;
	private int orgId;
	private TmMilestone milestone;
	private TmTaskStage activeStage;
	private VPUserInfo assignee;
	/**
	 * Each set starts empty, so a new task has empty collections rather than null until a setter
	 * replaces them.
	 */
	private Set<TmTag> ORM_Tags = new HashSet<TmTag>();
	private Set<TmTaskAttachment> ORM_Attachments = new HashSet<TmTaskAttachment>();
	private Set<VPUserInfo> ORM_Followers = new HashSet<VPUserInfo>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int value) {
		this.taskId = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public Integer getVerifyBy() {
		return verifyBy;
	}

	public void setVerifyBy(Integer value) {
		this.verifyBy = value;
	}

	public int getMilestoneListIndex() {
		return milestoneListIndex;
	}

	public void setMilestoneListIndex(int value) {
		this.milestoneListIndex = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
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

	public Long getStart() {
		return start;
	}

	public void setStart(Long value) {
		this.start = value;
	}

	public Integer getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(Integer value) {
		this.parentTaskId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TmMilestone getMilestone() {
		return milestone;
	}

	public void setMilestone(TmMilestone value) {
		this.milestone = value;
	}

	public TmTaskStage getActiveStage() {
		return activeStage;
	}

	public void setActiveStage(TmTaskStage value) {
		this.activeStage = value;
	}

	public VPUserInfo getAssignee() {
		return assignee;
	}

	public void setAssignee(VPUserInfo value) {
		this.assignee = value;
	}

	private Set<TmTag> getORM_Tags() {
		return ORM_Tags;
	}

	private void setORM_Tags(Set<TmTag> value) {
		this.ORM_Tags = value;
	}

	private Set<TmTaskAttachment> getORM_Attachments() {
		return ORM_Attachments;
	}

	private void setORM_Attachments(Set<TmTaskAttachment> value) {
		this.ORM_Attachments = value;
	}

	private Set<VPUserInfo> getORM_Followers() {
		return ORM_Followers;
	}

	private void setORM_Followers(Set<VPUserInfo> value) {
		this.ORM_Followers = value;
	}
}
