package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.shared.scrum.ScUserStoryDTO;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.render.EpicStatusUpdater;
import app.sync.ProjectSessionRegistry;
import core.log.Log2;

/**
 * The user stories of the calling client's scrum project, by user story id.
 */
public class ScUserStoryResource extends ScResource {

	/**
	 * Renames the user story.
	 *
	 * @throws BadRequestException when the name is empty
	 * @throws NotFoundException when the project has no such user story
	 */
	public void renameUserStory(int userStoryId, String name) throws PersistentException {
		if (name == null || name.trim().length() == 0) {
			throw new BadRequestException("Name is empty.");
		}
		int projectId = getClientInfo().getProjectId();
		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			UxUserStory userStory = getUserStoryById(projectId, userStoryId);
			if (userStory == null) {
				throw new NotFoundException("User story #" + userStoryId + " not found.");
			}
			userStory.setName(name);
			userStory.setModifiedAt(System.currentTimeMillis());
			UxUserStoryDAO.save(userStory);
			t.commit();
		} catch (PersistentException | RuntimeException e) {
			try {
				t.rollback();
			} catch (PersistentException e2) {
				Log2.logException(e2);
			}
			throw e;
		}
		ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
	}

	/**
	 * Marks the user stories deleted and takes them off their epics, whose statuses are then
	 * worked out again. Ids the project doesn't have are skipped.
	 */
	public void deleteUserStory(List<Integer> userStoryIds) throws PersistentException {
		int projectId = getClientInfo().getProjectId();
		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			long now = System.currentTimeMillis();
			Set<ScCard> epics = new LinkedHashSet<ScCard>();
			for (Integer userStoryId : userStoryIds) {
				UxUserStory userStory = userStoryId == null ? null : getUserStoryById(projectId, userStoryId);
				if (userStory == null) {
					continue;
				}
				if (userStory.getEpic() != null) {
					epics.add(userStory.getEpic());
				}
				userStory.setDeleted(true);
				userStory.setEpic(null);
				userStory.setModifiedAt(now);
				UxUserStoryDAO.save(userStory);
			}
			for (ScCard epic : epics) {
				EpicStatusUpdater.refreshEpicStatus(epic);
			}
			t.commit();
		} catch (PersistentException | RuntimeException e) {
			try {
				t.rollback();
			} catch (PersistentException e2) {
				Log2.logException(e2);
			}
			throw e;
		}
		ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
	}

	/**
	 * The project's user story of that id that is not deleted, or null (also for an unknown
	 * project).
	 */
	public static UxUserStory getUserStoryById(int projectId, int userStoryId) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			return null;
		}
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		criteria.twProjectId.eq(project.getTwId());
		criteria.userStoryId.eq(userStoryId);
		criteria.deleted.eq(false);
		return criteria.uniqueUxUserStory();
	}

	/**
	 * The user story as the pages get it: its user story id and name.
	 */
	public static ScUserStoryDTO toDto(UxUserStory userStory) {
		ScUserStoryDTO dto = new ScUserStoryDTO();
		dto.setId(userStory.getUserStoryId());
		dto.setName(userStory.getName());
		return dto;
	}
}
