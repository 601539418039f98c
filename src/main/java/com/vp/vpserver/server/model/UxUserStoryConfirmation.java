/*
 * Holds one confirmation of a user story: its name, confirmed flag, position in the story's list
 * and an ordered list of steps. Each step is a UxUserStoryConfirmationStep, which has no id or
 * orgId of its own, so steps exist only inside their confirmation's list.
 */
package com.vp.vpserver.server.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A confirmation (acceptance criterion) of a user story; confirmationId is its id within the
 * organization.
 */
public class UxUserStoryConfirmation {

	private int Id;
	private int confirmationId;
	private String name;
	/**
	 * Defaults to false for a new confirmation.
	 */
	private boolean confirmed;
	private int userStoryListIndex;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private int orgId;
	/**
	 * The owning story; UxUserStoryConfirmationCriteria compares its row id as userStory.Id.
	 */
	private UxUserStory userStory;
	/**
	 * An ArrayList, so step order is kept and the same step may appear twice. getSteps returns
	 * this list itself, and setSteps replaces it with the caller's list without copying.
	 */
	private List<UxUserStoryConfirmationStep> steps = new ArrayList<UxUserStoryConfirmationStep>();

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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean value) {
		this.confirmed = value;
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

	public List<UxUserStoryConfirmationStep> getSteps() {
		return steps;
	}

	public void setSteps(List<UxUserStoryConfirmationStep> value) {
		this.steps = value;
	}
}
