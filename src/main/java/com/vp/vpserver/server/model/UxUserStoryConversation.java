package com.vp.vpserver.server.model;

/**
 * A conversation item of a user story; conversationId is its id within the organization.
 */
public class UxUserStoryConversation {

	private int Id;
	private int conversationId;
	private int orgId;
	private UxUserStory userStory;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int value) {
		this.conversationId = value;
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
