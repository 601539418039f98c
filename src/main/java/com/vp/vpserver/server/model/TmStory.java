/*
 * Holds one history entry of a task as a mapped object that the persistence layer fills through
 * its accessors. TmStoryCriteria queries it by the same property names, and the class has no logic
 * of its own.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * One entry of a task's history: what happened (type), when (logAt, milliseconds), by whom (logBy)
 * and to whom (userInfoId), on which stage.
 */
public class TmStory {

	private int Id;
	private short type;
	private long logAt;
	private int logBy;
	private String content;
	/**
	 * userInfoId and stageId are Integer, so they can be null; unboxing such a null into an int
	 * throws NullPointerException.
	 */
	private Integer userInfoId;
	private Integer stageId;
	private int orgId;
	private TmTask task;
	/**
	 * Starts as an empty set, so a new entry has no tags rather than null; TmStoryCriteria joins
	 * it by the property name ORM_Tags.
	 */
	private Set<TmTag> ORM_Tags = new HashSet<TmTag>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public short getType() {
		return type;
	}

	public void setType(short value) {
		this.type = value;
	}

	public long getLogAt() {
		return logAt;
	}

	public void setLogAt(long value) {
		this.logAt = value;
	}

	public int getLogBy() {
		return logBy;
	}

	public void setLogBy(int value) {
		this.logBy = value;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}

	public Integer getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(Integer value) {
		this.userInfoId = value;
	}

	public Integer getStageId() {
		return stageId;
	}

	public void setStageId(Integer value) {
		this.stageId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TmTask getTask() {
		return task;
	}

	public void setTask(TmTask value) {
		this.task = value;
	}

	private Set<TmTag> getORM_Tags() {
		return ORM_Tags;
	}

	private void setORM_Tags(Set<TmTag> value) {
		this.ORM_Tags = value;
	}
}
