package app.userstory;

import com.vp.vpserver.server.model.UxUserStory;

import core.model.UserStoryDetail;

/**
 * Turns a stored user story into the detail that diagram controllers look up.
 */
public class UserStoryConverter {

	private UserStoryConverter() {
	}

	/**
	 * @return the detail of the story; the detail carries no fields of the story yet, it only
	 * tells the controller that the story exists
	 */
	public static UserStoryDetail convert(UxUserStory userStory) {
		if (userStory == null) {
			return null;
		}
		return new UserStoryDetail();
	}
}
