/*
 * Bean linking a tag id to one user story within an organization; accessors store and return
 * values unchanged.
 */
package com.vp.vpserver.server.model;

/**
 * A tag put on a user story; tagId is the UxTag's tagId.
 */
public class UxUserStoryTag {

	private int Id;
	private int tagId;
	private int orgId;
	/**
	 * The owning story object; UxUserStoryTagCriteria reaches its identifier through the path
	 * userStory.Id.
	 */
	private UxUserStory userStory;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int value) {
		this.tagId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public UxUserStory getUserStory() {
		return userStory;
	}

	public void setUserStory(UxUserStory value) {
		this.userStory = value;
	}
}
