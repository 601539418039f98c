package com.vp.vpserver.server.uexceler.rest;

import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.shared.uexceler.UxUserStoryDTO;

import org.orm.PersistentException;

/**
 * The user stories of UeXceler projects, as the UeXceler pages and the scrum resources read them.
 */
public class UserStoryResource {

	private UserStoryResource() {
	}

	/**
	 * A criteria on the current organization's user stories that are not deleted; callers add
	 * their own conditions.
	 */
	public static UxUserStoryCriteria createNonDeletedUserStoryCriteria() throws PersistentException {
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		criteria.deleted.eq(false);
		return criteria;
	}

	/**
	 * The user story as the pages get it.
	 */
	public static UxUserStoryDTO toDTO(UxUserStory userStory) {
		// UxUserStoryDTO has no field yet: no caller reads one.
		return new UxUserStoryDTO();
	}
}
