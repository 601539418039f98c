package com.vp.vpserver.server.uexceler.rest;

import com.vp.vpserver.server.model.UxUserStory;

import core.log.Log2;

/**
 * Records what happened to the user stories, epics and tags of UeXceler and scrum projects, one
 * line per event in the server log, as "[UeXceler] &lt;project TW id&gt; &lt;event&gt; ...".
 */
public class UxLogHelper {

	private UxLogHelper() {
	}

	/**
	 * A user story was made under the epic (null: unclassified) by the user (a user info id).
	 */
	public static void createUserStoryInEpic(UxUserStory userStory, int userInfoId, Integer epicId) {
		Log2.info("[UeXceler] " + userStory.getTwProjectId() + " user story #" + userStory.getUserStoryId()
				+ " (" + userStory.getUserId() + ") \"" + userStory.getName() + "\" created"
				+ (epicId == null ? " unclassified" : " in epic #" + epicId) + " by user #" + userInfoId);
	}

	/**
	 * The epic (a story map card) was deleted; its user stories were moved or deleted with it.
	 */
	public static void epicDeleted(String projectTwId, int cardId, String name) {
		Log2.info("[UeXceler] " + projectTwId + " epic #" + cardId + " \"" + name + "\" deleted");
	}

	/**
	 * The tag was deleted and taken off the user stories.
	 */
	public static void tagDeleted(String projectTwId, int tagId, String name) {
		Log2.info("[UeXceler] " + projectTwId + " tag #" + tagId + " \"" + name + "\" deleted");
	}
}
