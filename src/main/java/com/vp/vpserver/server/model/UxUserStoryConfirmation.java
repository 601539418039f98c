package com.vp.vpserver.server.model;

/**
 * A confirmation (acceptance criterion) of a user story; confirmationId is its id within the
 * organization.
 */
public class UxUserStoryConfirmation {

	private int Id;
	private int confirmationId;
	private int orgId;
	private UxUserStory userStory;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getConfirmationId() {
		return confirmationId;
	}

	public void setConfirmationId(int value) {
		this.confirmationId = value;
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
