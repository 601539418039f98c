package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.TWProject;

/**
 * The structure of a project's user story map (TWProject.UserStoryMapStructure):
 * 0, activities, user tasks and epics with the user stories kept apart (the default);
 * 1, the user stories shown on the map under the user tasks in place of epics;
 * 2, the user tasks left out, so epics sit under the activities and the user stories under the
 * epics.
 */
public class StoryMapStructureHelper {

	private StoryMapStructureHelper() {
	}

	/**
	 * The project's structure; 0 for a project that has none set, or no project.
	 */
	public static short getStoryMapStructure(TWProject project) {
		if (project == null || project.getUserStoryMapStructure() == null) {
			return 0;
		}
		return project.getUserStoryMapStructure().shortValue();
	}
}
