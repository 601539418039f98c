package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScRelease;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryDAO;
import com.vp.vpserver.server.model.UxUserStoryStatus;
import com.vp.vpserver.server.model.UxUserStoryStatusCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;
import com.vp.vpserver.server.uexceler.rest.UxLogHelper;
import com.vp.vpserver.shared.scrum.ScUserStoryDTO;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.config.IdSequence;
import app.render.EpicStatusUpdater;
import app.sync.ProjectSessionRegistry;
import core.log.Log2;
import lib.text.UserIdFormatter;

/**
 * The user stories under the epics of the calling client's scrum project. An epic is a story map
 * card; its user stories are kept in the order of their use case list index, 100 apart when
 * added at the end.
 */
public class ScEpicResource extends ScResource {

	private static final int STEP = 100;

	/**
	 * Moves the user stories (by user story id, in that order) under the card parentId (null: no
	 * epic), into the release (null: none) and before the user story beforeId (null: at the end).
	 * The statuses of the epics they leave and join are worked out again.
	 *
	 * @throws BadRequestException when the card or the release is not one of the project
	 */
	public void reorderUserStory(Integer parentId, int[] userStoryIds, Integer releaseId, Integer beforeId) throws PersistentException {
		int projectId = getClientInfo().getProjectId();
		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			if (project == null) {
				throw new NotFoundException("Project #" + projectId + " not found.");
			}
			ScCard epic = null;
			if (parentId != null) {
				epic = ScStoryMapResource.findCard(parentId);
				if (epic == null || epic.getProjectId() != projectId) {
					throw new BadRequestException("Card #" + parentId + " not found.");
				}
			}
			ScRelease release = findRelease(projectId, releaseId);
			int[] indexes = epic != null ? calculateUserStoryIndexes(epic.getCardId(), beforeId, userStoryIds.length)
					: appendIndexes(project.getTwId(), userStoryIds.length);
			long now = System.currentTimeMillis();
			Set<ScCard> epics = new LinkedHashSet<ScCard>();
			if (epic != null) {
				epics.add(epic);
			}
			for (int i = 0; i < userStoryIds.length; i++) {
				UxUserStory userStory = ScUserStoryResource.getUserStoryById(projectId, userStoryIds[i]);
				if (userStory == null) {
					throw new NotFoundException("User story #" + userStoryIds[i] + " not found.");
				}
				if (userStory.getEpic() != null) {
					epics.add(userStory.getEpic());
				}
				userStory.setEpic(epic);
				userStory.setRelease(release);
				userStory.setUseCaseListIndex(indexes[i]);
				userStory.setModifiedAt(now);
				UxUserStoryDAO.save(userStory);
			}
			for (ScCard changed : epics) {
				EpicStatusUpdater.refreshEpicStatus(changed);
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
	 * Makes a user story in the project under the epic card epicId (null: unclassified), before
	 * the user story beforeId (null: at the end), in the status given (null: the project's
	 * default) and the release releaseId (null: none). It runs in the caller's transaction.
	 *
	 * @param userInfoId the user who makes it, for the log
	 * @throws BadRequestException when the name is empty, or the epic or the release is not one of
	 *             the project
	 */
	public static ScUserStoryDTO createUserStoryImpl(int projectId, Integer epicId, String name, Integer beforeId, Short status,
			Integer releaseId, String vpId, String baggageId, int userInfoId) throws PersistentException {
		if (name == null || name.trim().length() == 0) {
			throw new BadRequestException("Name is empty.");
		}
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			throw new NotFoundException("Project #" + projectId + " not found.");
		}
		ScCard epic = null;
		if (epicId != null) {
			epic = ScStoryMapResource.findCard(epicId);
			if (epic == null || epic.getProjectId() != projectId || epic.getCardType() != 3) {
				throw new BadRequestException("Epic #" + epicId + " not found.");
			}
		}
		ScRelease release = findRelease(projectId, releaseId);
		int listIndex = epic != null ? calculateUserStoryIndexes(epic.getCardId(), beforeId, 1)[0]
				: appendIndexes(project.getTwId(), 1)[0];

		long userIdValue = project.getLastUserStoryUserIdValue() + 1L;
		project.setLastUserStoryUserIdValue(userIdValue);
		TWProjectDAO.save(project);

		UxUserStory userStory = UxUserStoryDAO.createUxUserStory();
		userStory.setEpic(epic);
		userStory.setName(name);
		userStory.setUserId(UserIdFormatter.format(userIdValue));
		userStory.setUserStoryId(IdSequence.getInstance().nextId());
		userStory.setVpId(vpId);
		userStory.setBaggageId(baggageId);
		userStory.setModelId(vpId);
		userStory.setTwProjectId(project.getTwId());
		userStory.setUseCaseListIndex(listIndex);
		userStory.setStatus(status != null ? status.shortValue() : getDefaultStatus(project.getTwId()));
		userStory.setRelease(release);
		userStory.setModifiedAt(System.currentTimeMillis());

		UxLogHelper.createUserStoryInEpic(userStory, userInfoId, epicId);

		if (!UxUserStoryDAO.save(userStory)) {
			throw new InternalServerErrorException("Save UxUserStory failed.");
		}
		if (epic != null) {
			EpicStatusUpdater.refreshEpicStatus(epic);
		}
		return ScUserStoryResource.toDto(userStory);
	}

	/**
	 * The status new user stories of the project take: the first of its statuses in list order.
	 * A project that has none is given the default statuses first.
	 */
	public static short getDefaultStatus(String projectTwId) throws PersistentException {
		UxUserStoryStatus status = firstStatus(projectTwId);
		if (status == null) {
			ProjectResource.createDefaultStatuses(projectTwId);
			status = firstStatus(projectTwId);
		}
		return status == null ? 0 : status.getStatusId();
	}

	private static UxUserStoryStatus firstStatus(String projectTwId) throws PersistentException {
		UxUserStoryStatusCriteria criteria = new UxUserStoryStatusCriteria();
		criteria.twProjectId.eq(projectTwId);
		criteria.projectListIndex.order(true);
		criteria.setMaxResults(1);
		return criteria.uniqueUxUserStoryStatus();
	}

	/**
	 * List indexes for count user stories put under the epic card before its user story beforeId,
	 * in order; with beforeId null (or not under the epic) they go after the last one. When the
	 * gap before beforeId is too small, beforeId and the stories after it are moved down (and
	 * saved) to make room. It runs in the caller's transaction.
	 */
	public static int[] calculateUserStoryIndexes(int epicCardId, Integer beforeId, int count) throws PersistentException {
		ScCard epic = ScStoryMapResource.findCard(epicCardId);
		if (epic == null) {
			throw new BadRequestException("Epic #" + epicCardId + " not found.");
		}
		int[] indexes = new int[count];
		UxUserStory before = null;
		if (beforeId != null) {
			UxUserStoryCriteria criteria = storiesOf(epic);
			criteria.userStoryId.eq(beforeId);
			before = criteria.uniqueUxUserStory();
		}
		if (before == null) {
			UxUserStoryCriteria criteria = storiesOf(epic);
			criteria.setProjection(Projections.max("useCaseListIndex"));
			Object max = criteria.uniqueResult();
			int last = max instanceof Number ? ((Number) max).intValue() : 0;
			for (int i = 0; i < count; i++) {
				indexes[i] = last + STEP * (i + 1);
			}
			return indexes;
		}
		int next = before.getUseCaseListIndex();
		UxUserStoryCriteria previousCriteria = storiesOf(epic);
		previousCriteria.useCaseListIndex.lt(next);
		previousCriteria.setProjection(Projections.max("useCaseListIndex"));
		Object previousValue = previousCriteria.uniqueResult();
		int previous = previousValue instanceof Number ? ((Number) previousValue).intValue() : 0;
		if (next - previous <= count) {
			// No room left before the target: move it and all following stories down
			int shift = STEP * (count + 1);
			UxUserStoryCriteria following = storiesOf(epic);
			following.useCaseListIndex.ge(next);
			long now = System.currentTimeMillis();
			for (UxUserStory userStory : following.listUxUserStory()) {
				userStory.setUseCaseListIndex(userStory.getUseCaseListIndex() + shift);
				userStory.setModifiedAt(now);
				UxUserStoryDAO.save(userStory);
			}
			next += shift;
		}
		for (int i = 0; i < count; i++) {
			indexes[i] = previous + (int) ((long) (next - previous) * (i + 1) / (count + 1));
		}
		return indexes;
	}

	private static UxUserStoryCriteria storiesOf(ScCard epic) throws PersistentException {
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		criteria.deleted.eq(false);
		criteria.epicId.eq(epic.getORMID());
		return criteria;
	}

	/**
	 * List indexes for count unclassified user stories (no epic) put after the project's last
	 * one.
	 */
	private static int[] appendIndexes(String projectTwId, int count) throws PersistentException {
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		criteria.deleted.eq(false);
		criteria.twProjectId.eq(projectTwId);
		criteria.epicId.isNull();
		criteria.setProjection(Projections.max("useCaseListIndex"));
		Object max = criteria.uniqueResult();
		int last = max instanceof Number ? ((Number) max).intValue() : 0;
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++) {
			indexes[i] = last + STEP * (i + 1);
		}
		return indexes;
	}

	private static ScRelease findRelease(int projectId, Integer releaseId) throws PersistentException {
		if (releaseId == null) {
			return null;
		}
		ScReleaseCriteria criteria = new ScReleaseCriteria();
		criteria.releaseId.eq(releaseId);
		criteria.projectId.eq(projectId);
		ScRelease release = criteria.uniqueScRelease();
		if (release == null) {
			throw new BadRequestException("Release #" + releaseId + " not found.");
		}
		return release;
	}
}
