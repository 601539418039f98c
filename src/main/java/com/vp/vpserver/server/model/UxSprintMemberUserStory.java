/*
 * Links one UxSprintMember to one UxUserStory; UxSprintMemberUserStoryCriteria reaches them as
 * sprintMember.Id and userStory.Id.
 */
package com.vp.vpserver.server.model;

/**
 * A user story that a sprint member works on.
 */
public class UxSprintMemberUserStory {

	private int Id;
	/**
	 * Defaults to 0 and is not set here, yet UxSprintMemberUserStoryCriteria finds only rows whose
	 * orgId equals the current organization.
	 */
	private int orgId;
	private UxUserStory userStory;
	private UxSprintMember sprintMember;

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

	public UxUserStory getUserStory() {
		return userStory;
	}

	public void setUserStory(UxUserStory value) {
		this.userStory = value;
	}

	public UxSprintMember getSprintMember() {
		return sprintMember;
	}

	public void setSprintMember(UxSprintMember value) {
		this.sprintMember = value;
	}
}
