/*
 * Plain holder of a log entry's id, organization and two sets; no method here reads or changes the
 * sets, and the criteria query them under the property names ORM_Tags and ORM_Members.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * An entry of a user story's log, with the tags and members it concerns.
 */
public class UxUserStoryLog {

	private int Id;
	private int orgId;
	/**
	 * Starts as an empty HashSet, so a new entry has empty sets rather than null.
	 */
	private Set<UxTag> ORM_Tags = new HashSet<UxTag>();
	private Set<VPUserInfo> ORM_Members = new HashSet<VPUserInfo>();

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

	private Set<UxTag> getORM_Tags() {
		return ORM_Tags;
	}

	private void setORM_Tags(Set<UxTag> value) {
		this.ORM_Tags = value;
	}

	private Set<VPUserInfo> getORM_Members() {
		return ORM_Members;
	}

	private void setORM_Members(Set<VPUserInfo> value) {
		this.ORM_Members = value;
	}
}
