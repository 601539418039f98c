/*
 * Holds a task message's row id, organization and task, plus its history entries in a private set
 * queried as ORM_Stories, which has only private accessors.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A message posted on a task, and the history entries it refers to.
 */
public class TmMessage {

	private int Id;
	private int orgId;
	private TmTask task;
	/**
	 * Starts empty, so a new message has a non-null set before it is saved.
	 */
	private Set<TmStory> ORM_Stories = new HashSet<TmStory>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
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

	private Set<TmStory> getORM_Stories() {
		return ORM_Stories;
	}

	private void setORM_Stories(Set<TmStory> value) {
		this.ORM_Stories = value;
	}
}
