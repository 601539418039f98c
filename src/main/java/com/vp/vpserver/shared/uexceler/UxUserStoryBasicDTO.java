package com.vp.vpserver.shared.uexceler;

/**
 * A user story as short lists show it: its user story id, model id and name.
 */
public class UxUserStoryBasicDTO {

	private int userStoryId;
	private String modelId;
	private String name;

	public int getUserStoryId() {
		return userStoryId;
	}

	public void setUserStoryId(int userStoryId) {
		this.userStoryId = userStoryId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
