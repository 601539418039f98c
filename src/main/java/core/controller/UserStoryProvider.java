package core.controller;

import core.model.UserStoryDetail;

/**
 * Looks up the user stories that diagrams refer to.
 */
public interface UserStoryProvider {

	/** @return the story of that id, or null when there is none (or it cannot be read) */
	UserStoryDetail getUserStory(Integer userStoryId);
}
