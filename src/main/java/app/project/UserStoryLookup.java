/*
 * Supplies user story details by id to diagram controllers. It queries non-deleted stories with
 * that id and converts the match. It returns null when there is no match or the query fails, and
 * logs the failure.
 */
package app.project;

import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.uexceler.rest.UserStoryResource;

import org.orm.PersistentException;

import app.userstory.UserStoryConverter;
import core.controller.UserStoryProvider;
import core.model.UserStoryDetail;
import core.log.Log2;

final class UserStoryLookup implements UserStoryProvider {

	@Override
	public UserStoryDetail getUserStory(Integer userStoryId) {
		try {
			UxUserStoryCriteria criteria = UserStoryResource.createNonDeletedUserStoryCriteria();
			criteria.userStoryId.eq(userStoryId);
			// uniqueUxUserStory expects at most one story for the id.
			UxUserStory userStory = criteria.uniqueUxUserStory();
			return userStory != null ? UserStoryConverter.convert(userStory) : null;
		} catch (PersistentException e) {
			Log2.error(e);
			return null;
		}
	}
}
