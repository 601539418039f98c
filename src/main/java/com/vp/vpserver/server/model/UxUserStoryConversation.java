/*
 * Holds one conversation item of a user story: its text, indent, position in the story's list and
 * the owning story.
 */
package com.vp.vpserver.server.model;

/**
 * A conversation item of a user story; conversationId is its id within the organization.
 */
public class UxUserStoryConversation {

	private int Id;
	private int conversationId;
	private String name;
	/**
	 * A plain int defaulting to 0 with no range limit here. UxUserStoryConversationCriteria has no
	 * expression for it, for name or for userStoryListIndex.
	 */
	private int indent;
	private int userStoryListIndex;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private int orgId;
	/**
	 * The owning story, which UxUserStoryConversationCriteria compares as userStory.Id. Setting it
	 * adds the item to no collection on the story, since UxUserStory holds no conversation set.
	 */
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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int value) {
		this.indent = value;
	}

	public int getUserStoryListIndex() {
		return userStoryListIndex;
	}

	public void setUserStoryListIndex(int value) {
		this.userStoryListIndex = value;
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

	public UxUserStory getUserStory() {
		return userStory;
	}

	public void setUserStory(UxUserStory value) {
		this.userStory = value;
	}
}
