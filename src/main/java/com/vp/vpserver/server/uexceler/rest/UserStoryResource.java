package com.vp.vpserver.server.uexceler.rest;

import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryTag;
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
		UxUserStoryDTO dto = new UxUserStoryDTO();
		dto.setUserStoryId(userStory.getUserStoryId());
		dto.setModelId(userStory.getModelId());
		dto.setName(userStory.getName());
		dto.setUserId(userStory.getUserId());
		dto.setDescription(userStory.getDescription());
		dto.setStatus(userStory.getStatus());
		dto.setBacklog(userStory.getBacklog());
		dto.setEpicId(userStory.getEpic() == null ? null : userStory.getEpic().getCardId());
		dto.setReleaseId(userStory.getRelease() == null ? null : userStory.getRelease().getReleaseId());
		dto.setSprintId(userStory.getSprint() == null ? null : userStory.getSprint().getSprintId());
		dto.setTeamId(userStory.getTeam() == null ? null : userStory.getTeam().getTeamId());
		dto.setStoryPoint(userStory.getStoryPoint());
		dto.setAssigneeUserInfoId(userStory.getAssigneeUserInfoId());
		int[] tagIds = new int[userStory.getTags().size()];
		int i = 0;
		for (UxUserStoryTag tag : userStory.getTags()) {
			tagIds[i++] = tag.getTagId();
		}
		dto.setTagIds(tagIds);
		dto.setModifiedAt(userStory.getModifiedAt());
		return dto;
	}
}
