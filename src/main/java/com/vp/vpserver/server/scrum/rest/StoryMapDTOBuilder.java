package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.ScRelease;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryTag;
import com.vp.vpserver.server.uexceler.rest.UserStoryResource;
import com.vp.vpserver.shared.scrum.ScCardDTO;
import com.vp.vpserver.shared.scrum.ScReleaseDTO;
import com.vp.vpserver.shared.scrum.ScStoryMapDTO;
import com.vp.vpserver.shared.scrum.ScStoryMapDTO.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import javax.ws.rs.NotFoundException;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

/**
 * Builds the story map of a scrum project for its page, in the caller's transaction. A project
 * that has no card yet is first given the initial story map (ScStoryMapResource.initStoryMapImpl),
 * and the activities sent from model elements take the elements' names from the latest revision
 * of the project.
 */
public class StoryMapDTOBuilder {

	/**
	 * The story map of the project.
	 *
	 * @param filteredTagIds the tags whose user stories the map shows (null or empty: all)
	 * @param lock the project's story map lock; the caller holds its read lock, which is held
	 *            again when this returns (the write lock is taken in between to make the initial
	 *            story map)
	 * @throws NotFoundException when there is no such project
	 */
	public ScStoryMapDTO create(int projectId, List<Integer> filteredTagIds, ReadWriteLock lock) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			throw new NotFoundException("Project #" + projectId + " not found.");
		}
		if (!hasCards(projectId)) {
			lock.readLock().unlock();
			lock.writeLock().lock();
			try {
				// another request may have made it while no lock was held
				if (!hasCards(projectId)) {
					ScStoryMapResource.initStoryMapImpl(projectId);
				}
			} finally {
				lock.readLock().lock();
				lock.writeLock().unlock();
			}
		}

		ScStoryMapDTO map = new ScStoryMapDTO();
		ScReleaseCriteria releaseCriteria = new ScReleaseCriteria();
		releaseCriteria.projectId.eq(projectId);
		releaseCriteria.listIndex.order(true);
		List<ScReleaseDTO> releases = new ArrayList<ScReleaseDTO>();
		for (ScRelease release : releaseCriteria.listScRelease()) {
			releases.add(ScStoryMapResource.toDto(release));
		}
		map.setReleases(releases.toArray(new ScReleaseDTO[releases.size()]));

		ScCardCriteria cardCriteria = new ScCardCriteria();
		cardCriteria.projectId.eq(projectId);
		cardCriteria.listIndex.order(true);
		List<Entry> cards = new ArrayList<Entry>();
		for (ScCard card : cardCriteria.listScCard()) {
			// an activity sent from a model element is named after the element, as the project has it now
			if (card.getCardType() == 1 && card.getSendFrom() != null) {
				ScStoryMapResource.refreshElementFromProject(card.getSendFrom(), project);
			}
			ScCardDTO dto = ScStoryMapResource.toDto(card);
			if (card.getSendFrom() != null && card.getSendFrom().getName() != null) {
				dto.setName(card.getSendFrom().getName());
			}
			cards.add(new Entry(card.getCardType(), dto, cardIdOf(card.getParent()), releaseIdOf(card.getRelease())));
		}
		map.setCards(cards.toArray(new Entry[cards.size()]));

		UxUserStoryCriteria storyCriteria = UserStoryResource.createNonDeletedUserStoryCriteria();
		storyCriteria.twProjectId.eq(project.getTwId());
		storyCriteria.useCaseListIndex.order(true);
		List<Entry> userStories = new ArrayList<Entry>();
		for (UxUserStory userStory : storyCriteria.listUxUserStory()) {
			if (hasTag(userStory, filteredTagIds)) {
				userStories.add(new Entry((short) 3, ScStoryMapResource.toDto(userStory), cardIdOf(userStory.getEpic()),
						releaseIdOf(userStory.getRelease())));
			}
		}
		map.setUserStories(userStories.toArray(new Entry[userStories.size()]));
		return map;
	}

	/** Whether the user story has one of the tags; any story has when no tag is given. */
	private static boolean hasTag(UxUserStory userStory, List<Integer> tagIds) {
		if (tagIds == null || tagIds.isEmpty()) {
			return true;
		}
		for (UxUserStoryTag tag : userStory.getTags()) {
			if (tagIds.contains(tag.getTagId())) {
				return true;
			}
		}
		return false;
	}

	private static Integer cardIdOf(ScCard card) {
		return card == null ? null : card.getCardId();
	}

	private static Integer releaseIdOf(ScRelease release) {
		return release == null ? null : release.getReleaseId();
	}

	private static boolean hasCards(int projectId) throws PersistentException {
		ScCardCriteria criteria = new ScCardCriteria();
		criteria.projectId.eq(projectId);
		criteria.setProjection(Projections.rowCount());
		Object count = criteria.uniqueResult();
		return count instanceof Number && ((Number) count).longValue() > 0;
	}
}
