package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.shared.scrum.ScStoryMapDTO;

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

		ScCardCriteria activities = new ScCardCriteria();
		activities.projectId.eq(projectId);
		activities.cardType.eq((short) 1);
		activities.sendFromId.isNotNull();
		for (ScCard activity : activities.listScCard()) {
			ScStoryMapResource.refreshElementFromProject(activity.getSendFrom(), project);
		}

		// ScStoryMapDTO has no field yet (no caller reads one), so the cards, releases and the
		// user stories of filteredTagIds have nowhere to go.
		return new ScStoryMapDTO();
	}

	private static boolean hasCards(int projectId) throws PersistentException {
		ScCardCriteria criteria = new ScCardCriteria();
		criteria.projectId.eq(projectId);
		criteria.setProjection(Projections.rowCount());
		Object count = criteria.uniqueResult();
		return count instanceof Number && ((Number) count).longValue() > 0;
	}
}
