/*
 * REST endpoints under /storymap that read and edit one project's story map: cards arranged as
 * activity (type 1), user task (type 2) and epic (type 3), plus releases and a stored PNG image.
 * Every edit runs in its own ORM transaction. After a successful commit, each edit marks the
 * project modified through ProjectSessionRegistry, and most edits also broadcast the change
 * through ScClientController. In cloud or embedded mode, creations and deletions also adjust the
 * project's recorded disk usage. The story map structure from StoryMapStructureHelper decides the
 * path: for structure 1 or 2, epic-level (type 3) requests go to the user story resources instead
 * of to ScCard rows. Positions are sparse listIndex values, 100 apart, computed by
 * calculateCardIndex and calculateReleaseIndex.
 */
package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.ScCardDAO;
import com.vp.vpserver.server.model.ScCardDetachedCriteria;
import com.vp.vpserver.server.model.ScModelElement;
import com.vp.vpserver.server.model.ScModelElementDAO;
import com.vp.vpserver.server.model.ScRelease;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.ScReleaseDAO;
import com.vp.vpserver.server.model.ScReleaseDetachedCriteria;
import com.vp.vpserver.server.model.ScTeam;
import com.vp.vpserver.server.model.ScTeamDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo.Showing;
import com.vp.vpserver.server.uexceler.rest.UxLogHelper;
import com.vp.vpserver.shared.scrum.ScCardDTO;
import com.vp.vpserver.shared.scrum.ScEpicDTO;
import com.vp.vpserver.shared.scrum.ScReleaseDTO;
import com.vp.vpserver.shared.scrum.ScStoryMapDTO;
import com.vp.vpserver.shared.scrum.ScUserStoryDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.KeyedLockPool;
import app.project.InstanceConfig;
import app.project.ProjectLoader;
import app.config.AccessChecker;
import app.config.IdSequence;
import app.sync.ProjectSessionRegistry;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.repository.ProjectHandle;
import app.repository.ProjectService;

import lib.naming.NameValidator;
import lib.units.SizeUnits;
import common.util.IdGenerator;
import lib.element.ModelElement;
import core.model.ModelFile;
import lib.text.UserIdFormatter;

@Path("/storymap")
public class ScStoryMapResource extends ScResource {

	public ScStoryMapResource() {
	}

	/**
	 * Builds a resource that acts for the same client as an existing resource by copying its
	 * client id.
	 */
	public ScStoryMapResource(ScResource res) {
		super.setClientId(res._clientId);
	}

	/**
	 * Shared by every instance and keyed by project id, so concurrent requests for one project use
	 * the same ReadWriteLock; only getStoryMap takes it in this class.
	 */
	private static KeyedLockPool<Integer> projectLocks = new KeyedLockPool<Integer>(true);

	/**
	 * Builds the whole story map DTO under the project's read lock and a transaction, and records
	 * that this client is now showing the story map; a PersistentException rolls back the
	 * transaction and is rethrown.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer = true)
	public ScStoryMapDTO getStoryMap(@QueryParam("filteredTag") List<Integer> filteredTagIds) throws PersistentException {
		int projectId = getClientInfo().getProjectId();
		PersistentTransaction t = null;
		ReadWriteLock lock = projectLocks.getLock(projectId);
		lock.readLock().lock();
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			// The lock itself is handed to the builder together with the optional tag filter.
			ScStoryMapDTO ret = new StoryMapDTOBuilder().create(projectId, filteredTagIds, lock);
			getClientInfo().setShowing(Showing.StoryMap);
			t.commit();
			return ret;
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		} finally {
			// Released in finally, so a failed build or commit never leaves the project's read
			// lock held.
			lock.readLock().unlock();
		}
	}

	/**
	 * Maps a user story to the epic DTO the story map uses when user stories stand in for epic
	 * cards.
	 */
	public static ScEpicDTO toDto(UxUserStory userStory) {
		ScEpicDTO dto = new ScEpicDTO();
		dto.setId(userStory.getUserStoryId());
		dto.setName(userStory.getName());
		dto.setStatus(userStory.getStatus());
		dto.setBacklog(userStory.getBacklog());
		return dto;
	}

	/**
	 * Re-reads a linked model element's name and type from the project's latest revision, but only
	 * when that revision is newer than the one stored on the element; a null project does nothing.
	 */
	static void refreshElementFromProject(ScModelElement modelElement, TWProject project) throws PersistentException {
		if (project == null)
			return;
		ProjectHandle projHandle = ProjectService.handleFor(project);
		int revision = projHandle.getLatestRevision();
		// Example: stored revision 7 and latest revision 9 trigger a reload, while 9 against 9
		// skips all file work.
		if (revision > modelElement.getVppRevision()) {
			LicenseHolder account = ProjectLoader.resolveUserForProject(projHandle.getId(), projHandle.getBranch() != null);
			File projectFile = DiagramLookup.getInstance().findProjectFile(account, projHandle.getId(), revision, new String[1]);
			// When the project file cannot be found, nothing is saved and the stored revision is
			// left unchanged, so the next call tries again.
			if (projectFile != null && projectFile.exists()) {
				ModelFile nativeModelHandle = ModelFile.open(projectFile, true, false);
				try {
					ModelElement updatedElement = nativeModelHandle.findElement(modelElement.getVpId());
					if (updatedElement != null) {
						String elementName = updatedElement.getName();
						// A blank or missing name is stored as "unnamed", so null stays reserved
						// for an element that no longer exists.
						if (elementName == null || elementName.length() == 0) {
							elementName = "unnamed";
						}
						modelElement.setName(elementName);
						modelElement.setModelType(updatedElement.getType());
					} else {
						// The element was not found in this revision, so its name is cleared while
						// the old model type is kept.
						modelElement.setName(null);
					}
					// Recording the revision even when the element is gone stops the same revision
					// from being read again.
					modelElement.setVppRevision(revision);
					ScModelElementDAO.save(modelElement);
				} finally {
					nativeModelHandle.close();
				}
			}
		}
	}

	/**
	 * Seeds a new project's story map with a default activity, user task and epic chained parent
	 * to child, two releases and a default team, and returns the root activity card. It begins no
	 * transaction itself.
	 */
	public static ScCard initStoryMapImpl(int projectId) throws PersistentException {
		// Calculate the baseline byte weight for the initial scrum dataset.
		// It starts as zero and accumulates as each object is persisted.
		long deltaBytes = 0;
		long now = System.currentTimeMillis();

		ScCard activityCard1 = ScCardDAO.createScCard();
		deltaBytes += 1024L;
		activityCard1.setDefaultCard(true);
		activityCard1.setStatus(1);
		activityCard1.setProjectId(projectId);
		activityCard1.setCardId(IdSequence.getInstance().nextId());
		activityCard1.setVpId(IdGenerator.generate());
		activityCard1.setBaggageId(IdGenerator.generate());
		activityCard1.setName("General Activity");
		activityCard1.setCardType((short) 1);
		// All three default cards are the first in their own list, so each one gets the base index
		// 100.
		activityCard1.setListIndex(100);
		activityCard1.setModifiedAt(now);
		ScCardDAO.save(activityCard1);

		ScCard userTaskCard = ScCardDAO.createScCard();
		deltaBytes += 1024L;
		userTaskCard.setDefaultCard(true);
		userTaskCard.setParent(activityCard1);
		userTaskCard.setProjectId(projectId);
		userTaskCard.setCardId(IdSequence.getInstance().nextId());
		userTaskCard.setVpId(IdGenerator.generate());
		userTaskCard.setBaggageId(IdGenerator.generate());
		userTaskCard.setName("General User Task");
		userTaskCard.setCardType((short) 2);
		userTaskCard.setListIndex(100);
		userTaskCard.setModifiedAt(now);
		ScCardDAO.save(userTaskCard);

		ScCard epicCard = ScCardDAO.createScCard();
		deltaBytes += 1024L;
		epicCard.setDefaultCard(true);
		epicCard.setParent(userTaskCard);
		epicCard.setProjectId(projectId);
		epicCard.setCardId(IdSequence.getInstance().nextId());
		epicCard.setVpId(IdGenerator.generate());
		epicCard.setBaggageId(IdGenerator.generate());
		epicCard.setName("General Epic");
		epicCard.setCardType((short) 3);
		epicCard.setListIndex(100);
		epicCard.setModifiedAt(now);
		ScCardDAO.save(epicCard);

		for (int i = 1; i <= 2; i++) {
			ScRelease rel = ScReleaseDAO.createScRelease();
			deltaBytes += 1024L;
			rel.setName("Release " + i);
			rel.setProjectId(projectId);
			rel.setReleaseId(IdSequence.getInstance().nextId());
			// The releases get indexes 100 and 200, which leaves room for later inserts between
			// them.
			rel.setListIndex(i * 100);
			rel.setModifiedAt(now);
			ScReleaseDAO.save(rel);
		}

		ScTeam defaultTeam = ScTeamDAO.createScTeam();
		deltaBytes += 1024L;
		defaultTeam.setTeamId(IdSequence.getInstance().nextId());
		defaultTeam.setName("Default Team");
		defaultTeam.setProjectId(projectId);
		defaultTeam.setVpId(IdGenerator.generate());
		defaultTeam.setBaggageId(IdGenerator.generate());
		defaultTeam.setModifiedAt(System.currentTimeMillis());
		ScTeamDAO.save(defaultTeam);

		// Six objects are created, so the total is 6144 before it is converted to kilobytes for
		// the usage record.
		if (deltaBytes > 0) {
			if (InstanceConfig.isCloudOrEmbedded()) {
				deltaBytes = SizeUnits.toKilobytes(deltaBytes);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(
						InstanceConfig.getCurrentOrganizationId(), projectId, deltaBytes, 'x', true);
			}
		}

		return activityCard1;
	}

	/**
	 * Renames a card from the JSON body. In structure 1 or 2, a type 3 card id names a user story,
	 * so the rename goes to ScUserStoryResource and an epic DTO is broadcast here. Otherwise the
	 * ScCard row is renamed through updateCard.
	 */
	@PUT
	@Path("/card/{cardId}/name")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void updateCardName(@PathParam("cardId") final int cardId, final String name,
			@QueryParam("type") Short type) throws PersistentException {
		if (type != null && type == 3) {
			int projectId = getClientInfo().getProjectId();
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			short structure = StoryMapStructureHelper.getStoryMapStructure(project);
			if (structure == 1 || structure == 2) {
				ScUserStoryResource res = new ScUserStoryResource();
				res.setClientId(_clientId);
				res.renameUserStory(cardId, name);
				UxUserStory userStory = ScUserStoryResource.getUserStoryById(projectId, cardId);
				ScClientController.instance().storyMapCardUpdated(projectId, (short) 3,
						toDto(userStory), _clientId);
				return;
			}
		}
		updateCard(cardId, new ScUpdateDelegate<ScCard>() {

			@Override
			public void perform(ScCard object) {
				object.setName(name);
			}
		});
	}

	/**
	 * Turns an activity into an epic under the given user task, with the request body as the id of
	 * the epic to insert before.
	 */
	@PUT
	@Path("/card/activity/{activityId}/to-epic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void convertActivityToEpic(@PathParam("activityId") final int activityId, final Integer beforeId,
			@QueryParam("userTaskId") final int userTaskId, @QueryParam("releaseId") final Integer releaseId)
			throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(getClientInfo().getProjectId());
		short structure = StoryMapStructureHelper.getStoryMapStructure(project);
		// In structure 1, a user story named after the activity is created under the user task,
		// and the activity card is then deleted; these two steps run in separate transactions.
		if (structure == 1) {
			ScCard card = findCard(activityId);
			if (card == null || (int) card.getProjectId() != getClientInfo().getProjectId())
				throw new NotFoundException("Card #" + activityId + " not found.");
			if (card.getCardType() != 1)
				throw new BadRequestException("Selected is not an activity.");
			createUserStoryImpl(project, userTaskId, card.getName(), releaseId, beforeId, getClientInfo().getUserInfoId());
			deleteCard(activityId, card.getCardType());
			return;
		}

		// In the other structures the activity card itself changes type, is re-indexed among type
		// 3 siblings under the user task and the optional release, and is then moved under that
		// user task.
		updateCard(activityId, new ScUpdateDelegate<ScCard>() {

			@Override
			public void perform(ScCard activity) throws PersistentException {
				activity.setStatus(0);
				activity.setCardType((short) 3);
				setCardIndex(activity, (short) 3, userTaskId, releaseId, beforeId);
				activity.setParent(findCard(userTaskId));
			}
		});
	}

	/**
	 * Moves a card under an optional new parent and release, placing it before the card whose id
	 * is the request body, or at the end when the body is null.
	 */
	@PUT
	@Path("/card/{cardId}/order")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void reorderCard(@PathParam("cardId") final int cardId, final Integer beforeId,
			@QueryParam("type") Short type, @QueryParam("parentId") final Integer parentId,
			@QueryParam("releaseId") final Integer releaseId) throws PersistentException {
		if (type != null && type == 3) {
			int projectId = getClientInfo().getProjectId();
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			short structure = StoryMapStructureHelper.getStoryMapStructure(project);
			if (structure == 1 || structure == 2) {
				ScEpicResource res = new ScEpicResource();
				res.setClientId(_clientId);
				// Structure 1 or 2 epics are user stories, so the move goes to ScEpicResource as a
				// one-element batch, and the reorder is broadcast here.
				res.reorderUserStory(parentId, new int[] { cardId }, releaseId, beforeId);
				ScClientController.instance().storyMapCardReordered(projectId, cardId, (short) 3, parentId,
						releaseId, beforeId, _clientId);
				return;
			}
		}
		updateCard(cardId, new ScUpdateDelegate<ScCard>() {

			@Override
			public void perform(ScCard object) throws PersistentException {
				setCardIndex(object, object.getCardType(), parentId, releaseId, beforeId);
				// A null parentId leaves the card at top level, which matches the parentId-is-null
				// filter that calculateCardIndex uses.
				object.setParent(parentId == null ? null : findCard(parentId));
			}
		});
	}

	/**
	 * Creates a top-level activity with status 1, placed before beforeId or at the end of the
	 * top-level activities.
	 */
	@POST
	@Path("/card/activity")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createActivity(@FormParam("name") String name, @FormParam("beforeId") Integer beforeId)
			throws PersistentException {
		return createCard(getClientInfo().getProjectId(), name, (short) 1, 1, null,
				null, beforeId, null);
	}

	/**
	 * Creates a card under the given activity; structure 2 has no user task level, so it creates
	 * an epic (type 3) directly under the activity.
	 */
	@POST
	@Path("/card/usertask")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createUserTask(@FormParam("activityId") int activityId, @FormParam("name") String name,
			@FormParam("beforeId") Integer beforeId) throws PersistentException {
		short structure = StoryMapStructureHelper.getStoryMapStructure(TWProjectDAO
				.loadByProjectId(getClientInfo().getProjectId()));
		if (structure == 2)
			return createCard(getClientInfo().getProjectId(), name, (short) 3, 0,
					activityId, null, beforeId, null);
		return createCard(getClientInfo().getProjectId(), name, (short) 2, 0,
				activityId, null, beforeId, null);
	}

	/**
	 * Creates an epic under a user task and returns its id. In structure 1 or 2 the epic is a user
	 * story, and its id is returned and broadcast as an epic DTO with status 0.
	 */
	@POST
	@Path("/card/epic")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createEpic(@FormParam("userTaskId") int userTaskId, @FormParam("name") String name,
			@FormParam("releaseId") Integer releaseId, @FormParam("beforeId") Integer beforeId)
			throws PersistentException {
		int projectId = getClientInfo().getProjectId();
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		short structure = StoryMapStructureHelper.getStoryMapStructure(project);
		if (structure == 1 || structure == 2) {
			ScUserStoryDTO userStoryDTO;
			// Structure 1 uses this class's own path, which requires the parent to be a type 2
			// card and opens its own transaction.
			if (structure == 1) {
				userStoryDTO = createUserStoryImpl(project, userTaskId, name, releaseId, beforeId, getClientInfo()
						.getUserInfoId());
			} else {
				// Structure 2 opens the transaction here and lets ScEpicResource create the story
				// with fresh vpId and baggage ids.
				PersistentTransaction t = null;
				try {
					t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
					userStoryDTO = ScEpicResource.createUserStoryImpl(projectId, userTaskId, name, null, null,
							releaseId, IdGenerator.generate(), IdGenerator.generate(), getClientInfo().getUserInfoId());
					t.commit();
					ProjectSessionRegistry.getInstance().notifyProjectModified(project.getProjectId());
				} catch (PersistentException err) {
					if (t != null) {
						t.rollback();
					}
					throw err;
				}
			}
			ScEpicDTO dto = new ScEpicDTO();
			dto.setId(userStoryDTO.getId());
			dto.setName(userStoryDTO.getName());
			dto.setStatus(0);
			ScClientController.instance().storyMapCardCreated(projectId, (short) 3, dto, userTaskId,
					releaseId, beforeId, _clientId);
			return dto.getId();
		} else {
			return createCard(getClientInfo().getProjectId(), name, (short) 3, 0,
					userTaskId, releaseId, beforeId, null);
		}
	}

	/**
	 * Wraps createUserStoryWithoutTxImpl in a transaction, records 4096 bytes of usage when an
	 * AccessChecker instance exists, and returns the story as a DTO after commit and project
	 * notification.
	 */
	public static ScUserStoryDTO createUserStoryImpl(TWProject project, Integer userTaskId, String name,
			Integer releaseId, Integer beforeId, int userId) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			UxUserStory userStory = createUserStoryWithoutTxImpl(project, userTaskId, name, IdGenerator.generate(),
					IdGenerator.generate(), releaseId, beforeId, userId);
			if (AccessChecker.getInstance() != null) {
				long bytesWritten = 4096L;
				bytesWritten = SizeUnits.toKilobytes(bytesWritten);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByTwId(
						InstanceConfig.getCurrentOrganizationId(), project.getTwId(), bytesWritten, true);
			}
			t.commit();
			ProjectSessionRegistry.getInstance().notifyProjectModified(project.getProjectId());
			return ScUserStoryResource.toDto(userStory);
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	/**
	 * Creates a user story under a card that must be a type 2 card (the parameter is named
	 * epicId). The caller must supply the transaction.
	 */
	public static UxUserStory createUserStoryWithoutTxImpl(TWProject project, Integer epicId, String name, String vpId,
			String baggageId, Integer releaseId, Integer beforeId, int userId) throws PersistentException {
		long now = System.currentTimeMillis();
		ScCard epic = epicId == null ? null : findCard(epicId);
		// A null id and a card of the wrong type give the same 400 response.
		if (epic == null || epic.getCardType() != 2)
			throw new BadRequestException("User task not found.");
		// Asks ScEpicResource for one index under the parent card before beforeId and takes the
		// only entry.
		int listIndex = ScEpicResource.calculateUserStoryIndexes(epic.getCardId(), beforeId, 1)[0];
		ScRelease release = null;
		// The release is looked up within the project; an unknown id is not an error and leaves
		// the story without a release.
		if (releaseId != null) {
			ScReleaseCriteria crit = new ScReleaseCriteria();
			crit.releaseId.eq(releaseId);
			crit.projectId.eq(project.getProjectId());
			release = crit.uniqueScRelease();
		}
		// The project-wide user-visible story counter is read, incremented and saved in the same
		// transaction; for example, a last value of 41 gives the new story the formatted value of
		// 42.
		String userId0 = UserIdFormatter.format(project.getLastUserStoryUserIdValue() + 1L);
		project.setLastUserStoryUserIdValue(project.getLastUserStoryUserIdValue() + 1L);
		TWProjectDAO.save(project);
		UxUserStory us = UxUserStoryDAO.createUxUserStory();
		us.setEpic(epic);
		us.setName(name);
		us.setUserId(userId0);
		us.setUserStoryId(IdSequence.getInstance().nextId());
		us.setBaggageId(baggageId);
		us.setVpId(vpId);
		us.setModelId(us.getVpId());
		us.setTwProjectId(project.getTwId());
		us.setUseCaseListIndex(listIndex);
		us.setStatus(ScEpicResource.getDefaultStatus(project.getTwId()));
		us.setUseCaseStatementId(null);
		us.setRelease(release);
		us.setModifiedAt(now);

		// The creation log entry is written before the save, using the caller's user id and the
		// parent card id.
		UxLogHelper.createUserStoryInEpic(us, userId, epicId);

		boolean saved = UxUserStoryDAO.save(us);
		// A false return from the DAO becomes a 500 response, which is not a PersistentException
		// and so does not pass through the callers' rollback branch.
		if (!saved)
			throw new InternalServerErrorException("Save UxUserStory failed.");
		return us;
	}

	/**
	 * Deletes a card. Type 3 cards in structure 1 or 2 are user stories and go to
	 * ScUserStoryResource; all other cards go to deleteCardImpl.
	 */
	@DELETE
	@Path("/card/{cardId}")
	@Authorized(professional = true)
	public void deleteCard(@PathParam("cardId") int cardId, @QueryParam("type") Short type) throws PersistentException {
		int projectId = getClientInfo().getProjectId();
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (type != null && type == 3) {
			short structure = StoryMapStructureHelper.getStoryMapStructure(project);
			if (structure == 1 || structure == 2) {
				ScUserStoryResource res = new ScUserStoryResource();
				res.setClientId(_clientId);
				res.deleteUserStory(Arrays.asList(cardId));
				ScClientController.instance().storyMapCardDeleted(projectId, cardId, type, _clientId);
				return;
			}
		}
		deleteCardImpl(cardId, project, _clientId);
	}

	/**
	 * Deletes a card and its whole subtree in one transaction and returns the deleted card. The
	 * card must belong to the given project, and a default card can only be deleted if another
	 * card can take over the default role.
	 */
	public static ScCard deleteCardImpl(final int cardId, TWProject project, String clientId)
			throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			ScCard card = findCard(cardId);
			if (card == null || (int) card.getProjectId() != (int) project.getProjectId())
				throw new NotFoundException("Card #" + cardId + " not found.");
			boolean oldDefault = card.getDefaultCard();
			// promoteDefaultCard tries to move the default flag to another card; if that fails,
			// the flag stays set and one of the checks below rejects the request.
			if (oldDefault) {
				promoteDefaultCard(card);
			}
			if (card.getCardType() == 1 && card.getDefaultCard())
				throw new BadRequestException("Cannot delete default activity.");
			if (card.getCardType() == 2 && card.getDefaultCard())
				throw new BadRequestException("Cannot delete default user task.");
			if (card.getCardType() == 3 && card.getDefaultCard())
				throw new BadRequestException("Cannot delete default epic.");

			int structure = StoryMapStructureHelper.getStoryMapStructure(project);
			// In structure 1, user stories under type 2 cards are also marked deleted by
			// deleteCardTree.
			boolean merge = structure == 1;
			int weightCount = deleteCardTree(card, merge);

			if (InstanceConfig.isCloudOrEmbedded()) {
				// One kilobyte per deleted card is subtracted; for example, an activity with two
				// user tasks, each holding one epic, counts 5 cards and frees 5120 bytes before
				// conversion.
				long bytesFreed = -SizeUnits.toKilobytes(weightCount * 1024L);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(
						InstanceConfig.getCurrentOrganizationId(), card.getProjectId(), bytesFreed, 'x',
						true);
			}

			t.commit();
			ProjectSessionRegistry.getInstance().notifyProjectModified(card.getProjectId());
			// When the deleted card was a default card, null is passed instead of the caller's
			// client id.
			ScClientController.instance().storyMapCardDeleted(card.getProjectId(), cardId, card.getCardType(),
					oldDefault ? null : clientId);
			return card;
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	/**
	 * Moves the default flag from a card to the first other card, by listIndex, of the same type
	 * in the project. At top level it must also be top-level; below it, its parent must itself be
	 * a default card. An activity must also have a non-zero status.
	 */
	private static void promoteDefaultCard(ScCard card) throws PersistentException {
		{
			ScCardCriteria crit = new ScCardCriteria();
			crit.cardType.eq(card.getCardType());
			crit.projectId.eq(card.getProjectId());
			crit.cardId.ne(card.getCardId());
			if (card.getParent() == null) {
				crit.parentId.isNull();
			} else {
				ScCardCriteria subc = crit.createParentCriteria();
				subc.defaultCard.eq(true);
			}
			if (card.getCardType() == 1) {
				crit.status.ne(0);
			}
			// Ascending listIndex with a single result picks the card that comes first in display
			// order.
			crit.listIndex.order(true);
			crit.setMaxResults(1);
			ScCard newDefault = crit.uniqueScCard();
			if (newDefault != null) {
				newDefault.setDefaultCard(true);
				ScCardDAO.save(newDefault);

				// The flag is moved only after a successor is found, so the project never loses
				// its default card here.
				card.setDefaultCard(false);
				ScCardDAO.save(card);

				// Only the first default child is promoted, and the recursion hands the default
				// role down the chain; for example, a default activity passes it to a default user
				// task under the new default activity.
				ScCard[] objs = card.childCards.toArray();
				if (objs.length > 0) {
					for (ScCard scCard : objs) {
						if (scCard.getDefaultCard()) {
							promoteDefaultCard(scCard);
							break;
						}
					}
				}
			} else {
				// With no same-level successor, the card is re-parented under another default card
				// of its parent's type and placed at the end of that parent's list; it stays
				// default, so deleteCardImpl then refuses the delete.
				if (card.getParent() != null) {
					ScCardCriteria crit1 = new ScCardCriteria();
					crit1.cardType.eq(card.getParent().getCardType());
					crit1.projectId.eq(card.getProjectId());
					crit1.cardId.ne(card.getParent().getCardId());
					crit1.defaultCard.eq(true);
					crit1.setMaxResults(1);
					ScCard newParent = crit1.uniqueScCard();
					if (newParent != null) {
						card.setParent(newParent);
						int listIndex = calculateCardIndex(card.getProjectId(), card.getCardType(),
								newParent.getCardId(), null, card.getRelease());
						card.setListIndex(listIndex);
						ScCardDAO.save(card);
					}
				}
			}
		}
	}

	/**
	 * Creates a release from the form name, placed before beforeId or at the end, and returns its
	 * id.
	 */
	@POST
	@Path("/release")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createRelease(@FormParam("name") String name, @FormParam("beforeId") Integer beforeId)
			throws PersistentException {
		return createReleaseImpl(getClientInfo().getProjectId(), name, null, beforeId, IdGenerator.generate(),
				IdGenerator.generate(), _clientId).getReleaseId();
	}

	/**
	 * Renames a release of the caller's project, looked up within that project.
	 */
	@PUT
	@Path("/release/{releaseId}/name")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void updateReleaseName(@PathParam("releaseId") final int releaseId, final String name)
			throws PersistentException {
		updateRelease(getClientInfo().getProjectId(), releaseId, new ScUpdateDelegate<ScRelease>() {

			@Override
			public void perform(ScRelease object) {
				object.setName(name);
			}
		});
	}

	/**
	 * Sets or clears a release's date; a null body stores a null date.
	 */
	@PUT
	@Path("/release/{releaseId}/date")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void updateReleaseDate(@PathParam("releaseId") final int releaseId, final Long date) throws PersistentException {
		updateRelease(getClientInfo().getProjectId(), releaseId, new ScUpdateDelegate<ScRelease>() {

			@Override
			public void perform(ScRelease object) {
				object.setReleaseDate(date);
			}
		});
	}

	@DELETE
	@Path("/release/{releaseId}")
	@Authorized(professional = true)
	public void deleteRelease(@PathParam("releaseId") int releaseId) throws PersistentException {
		deleteReleaseImpl(getClientInfo().getProjectId(), releaseId, _clientId);
	}

	/**
	 * Deletes a release of the given project in its own transaction, subtracts one kilobyte of
	 * usage, and broadcasts the deletion after commit; an unknown id gives 404.
	 */
	public static ScRelease deleteReleaseImpl(int projectId, int releaseId, String clientId) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			ScRelease release = findRelease(projectId, releaseId);
			if (release == null)
				throw new NotFoundException("Release #" + releaseId + " not found.");
			// deleteAndDissociate is used instead of a plain delete, so the rows that point at the
			// release are unlinked in the same transaction.
			ScReleaseDAO.deleteAndDissociate(release);
			if (InstanceConfig.isCloudOrEmbedded()) {
				long bytesFreed = -SizeUnits.toKilobytes(1024L);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(
						InstanceConfig.getCurrentOrganizationId(), release.getProjectId(), bytesFreed,
						'x', true);
			}
			t.commit();
			ProjectSessionRegistry.getInstance().notifyProjectModified(release.getProjectId());
			ScClientController.instance()
					.storyMapReleaseDeleted(release.getProjectId(), releaseId, clientId);
			return release;
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	public static ScReleaseDTO toDto(ScRelease release) {
		ScReleaseDTO dto = new ScReleaseDTO();
		dto.setId(release.getReleaseId());
		dto.setName(release.getName());
		dto.setDate(release.getReleaseDate());
		return dto;
	}

	/**
	 * Shared update path for releases: find the release within the project, apply the delegate,
	 * stamp the modification time and save, all in one transaction.
	 */
	private void updateRelease(int projectId, int releaseId, ScUpdateDelegate<ScRelease> delegate)
			throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			ScRelease release = findRelease(projectId, releaseId);
			if (release == null)
				throw new NotFoundException("Release #" + releaseId + " not found.");
			delegate.perform(release);
			release.setModifiedAt(System.currentTimeMillis());
			ScReleaseDAO.save(release);
			t.commit();
			// postCommit runs only after a successful commit, so its effects never follow a
			// rolled-back change.
			delegate.postCommit(release);
			ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	/**
	 * Scoping the lookup by project id makes a release id from another project look not found.
	 */
	private static ScRelease findRelease(int projectId, int releaseId) throws PersistentException {
		ScReleaseCriteria rcrit = new ScReleaseCriteria();
		rcrit.releaseId.eq(releaseId);
		rcrit.projectId.eq(projectId);
		return rcrit.uniqueScRelease();
	}

	/**
	 * Creates a release in one transaction and broadcasts it with the caller's client id after
	 * commit. A blank or whitespace-only name is rejected before any transaction starts.
	 */
	public static ScRelease createReleaseImpl(int projectId, String name, Long date, Integer beforeId,
			String vpId, String baggageId, String clientId) throws PersistentException {
		if (name == null || name.trim().length() == 0)
			throw new BadRequestException("Name is empty.");
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			// The index is computed inside the same transaction, so any shifting of other releases
			// commits or rolls back together with the new row.
			int listIndex = calculateReleaseIndex(projectId, beforeId);
			ScRelease release = ScReleaseDAO.createScRelease();
			release.setProjectId(projectId);
			release.setListIndex(listIndex);
			release.setReleaseId(IdSequence.getInstance().nextId());
			release.setVpId(vpId);
			release.setBaggageId(baggageId);
			release.setName(name);
			release.setReleaseDate(date);
			release.setModifiedAt(System.currentTimeMillis());
			ScReleaseDAO.save(release);
			if (InstanceConfig.isCloudOrEmbedded()) {
				long bytesWritten = SizeUnits.toKilobytes(1024L);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(
						InstanceConfig.getCurrentOrganizationId(), projectId, bytesWritten, 'x', true);
			}
			t.commit();
			ProjectSessionRegistry.getInstance().notifyProjectModified(release.getProjectId());
			ScClientController.instance().storyMapReleaseCreated(release.getProjectId(), toDto(release), beforeId,
					clientId);
			return release;
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}

	}

	/**
	 * Recursively deletes a card and all its descendants and returns how many cards were removed,
	 * counting the card itself.
	 */
	private static int deleteCardTree(ScCard card, boolean merge) throws PersistentException {
		int weightCount = 1;
		if (!card.childCards.isEmpty()) {
			ScCard[] children = card.childCards.toArray();
			for (ScCard scCard : children) {
				// Each child is detached from this card's collection before it is deleted, and the
				// loop walks an array copy so the removal does not disturb the iteration.
				card.childCards.remove(scCard);
				weightCount += deleteCardTree(scCard, merge);
			}
		}
		// Linked user stories are soft-deleted and unlinked rather than removed, and an
		// epic-deleted log entry is written with the card's id and name.
		if (card.getCardType() == 3 || (merge && card.getCardType() == 2)) {
			UxUserStoryCriteria cri = new UxUserStoryCriteria();
			cri.epicId.eq(card.getORMID());
			for (UxUserStory userStory : cri.listUxUserStory()) {
				userStory.setDeleted(true);
				userStory.setEpic(null);
				UxUserStoryDAO.save(userStory);
			}
			TWProject twp = TWProjectDAO.loadByProjectId(card.getProjectId());
			UxLogHelper.epicDeleted(twp.getTwId(), card.getCardId(), card.getName());
		}
		ScCardDAO.delete(card);
		// An activity's linked model element is deleted with it, because sendActivityToBacklog and
		// the backlog endpoint give each element only one owning card.
		if (card.getCardType() == 1) {
			ScModelElement sf = card.getSendFrom();
			if (sf != null) {
				ScModelElementDAO.delete(sf);
			}
		}
		return weightCount;
	}

	/**
	 * Instance shortcut to createCardImpl that generates fresh vpId and baggage ids, uses this
	 * client's id and returns only the new card id.
	 */
	private int createCard(int projectId, String name, short cardType, int status, Integer parentId, Integer releaseId,
			Integer beforeId, ScUpdateDelegate<ScCard> delegate) throws PersistentException {
		return createCardImpl(projectId, name, cardType, status, parentId, releaseId, beforeId,
				IdGenerator.generate(), IdGenerator.generate(), delegate, _clientId).getCardId();
	}

	/**
	 * Creates one card in its own transaction, places it with calculateCardIndex, lets an optional
	 * delegate fill in extra fields before the save, and broadcasts the card after commit.
	 */
	public static ScCard createCardImpl(int projectId, String name, short cardType, int status, Integer parentId,
			Integer releaseId, Integer beforeId, String vpId, String baggageId, ScUpdateDelegate<ScCard> delegate,
			String clientId) throws PersistentException {
		if (name == null || name.trim().length() == 0)
			throw new BadRequestException("Name is empty.");
		// A user task always needs a parent. An epic without a parent is allowed only with status
		// 3, which is the status createBacklogEpic passes.
		if (parentId == null) {
			if (cardType == 2)
				throw new BadRequestException("Cannot create user task without activity.");
			if (cardType == 3 && status != 3)
				throw new BadRequestException("Cannot create epic without user task.");
		}
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			ScCard parent = null;
			if (parentId != null) {
				parent = findCard(parentId);
				if (parent == null)
					throw new BadRequestException("Parent card #" + parentId + " not found.");
			}
			ScRelease release = null;
			if (releaseId != null) {
				// The release is looked up by id alone, and an unknown id is rejected with 400.
				ScReleaseCriteria rcrit = new ScReleaseCriteria();
				rcrit.releaseId.eq(releaseId);
				release = rcrit.uniqueScRelease();
				if (release == null)
					throw new BadRequestException("Release #" + releaseId + " not found.");
			}
			// The index is computed before the card exists, so the new card is not counted among
			// its own siblings.
			int listIndex = calculateCardIndex(projectId, cardType, parentId, beforeId, release);
			ScCard card = ScCardDAO.createScCard();
			card.setProjectId(projectId);
			card.setCardId(IdSequence.getInstance().nextId());
			card.setVpId(vpId);
			card.setBaggageId(baggageId);
			card.setName(name);
			card.setCardType(cardType);
			card.setStatus(status);
			if (parent != null) {
				// The link is set by adding the card to the parent's child collection rather than
				// by calling setParent.
				parent.childCards.add(card);
			}
			if (release != null) {
				card.setRelease(release);
			}
			card.setListIndex(listIndex);
			if (delegate != null) {
				delegate.perform(card);
			}
			card.setModifiedAt(System.currentTimeMillis());
			ScCardDAO.save(card);
			if (InstanceConfig.isCloudOrEmbedded()) {
				long bytesWritten = SizeUnits.toKilobytes(1024L);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(
						InstanceConfig.getCurrentOrganizationId(), projectId, bytesWritten, 'x', true);
			}
			t.commit();
			// The delegate's postCommit hook runs only after the commit has succeeded.
			if (delegate != null) {
				delegate.postCommit(card);
			}
			ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
			ScClientController.instance().storyMapCardCreated(projectId, card.getCardType(), toDto(card), parentId,
					releaseId, beforeId, clientId);
			return card;
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	public static ScCardDTO toDto(ScCard card) {
		ScCardDTO dto = new ScCardDTO();
		dto.setId(card.getCardId());
		dto.setName(card.getName());
		dto.setStatus(card.getStatus());
		return dto;
	}

	/**
	 * Returns a listIndex for a new or moved card among siblings with the same project, type,
	 * parent and release. It places the card before beforeId by taking the midpoint of a gap,
	 * shifting siblings when no gap is left, or appends at the end. The first card in an empty
	 * list gets 100.
	 */
	public static int calculateCardIndex(int projectId, short cardType, Integer parentId, Integer beforeId,
			ScRelease release) throws PersistentException {
		final int STEP = 100;
		final int STEP_DOUBLE = STEP * 2;
		long now = System.currentTimeMillis();
		int listIndex = 100;
		{
			ScCardCriteria listIndexCrit = new ScCardCriteria();
			applyCardFilter(listIndexCrit, projectId, cardType, parentId, release);
			if (beforeId != null) {
				ScCardDetachedCriteria sel = new ScCardDetachedCriteria();
				sel.projectId.eq(projectId);
				sel.cardId.eq(beforeId);
				sel.setProjection(Projections.property("listIndex"));
				// The subquery reads beforeId's index, and the two largest sibling indexes at or
				// below it are fetched: the target itself and the one just before it.
				listIndexCrit.listIndex.le(sel);
				listIndexCrit.listIndex.order(false);
				listIndexCrit.setProjection(Projections.property("listIndex"));
				listIndexCrit.setMaxResults(2);
				List<?> pair = listIndexCrit.list();
				// No row means beforeId is not a sibling in this filter, so the code falls back to
				// appending.
				if (pair.size() == 0) {
					beforeId = null;
				} else {
					int firstValue;
					int secondValue;
					// When the target is first in the list, 0 serves as the lower bound; for
					// example, a target at 100 gives (100+0)/2 = 50.
					if (pair.size() == 1) {
						secondValue = 0;
						firstValue = ((Number) pair.get(0)).intValue();
					} else {
						secondValue = ((Number) pair.get(1)).intValue();
						firstValue = ((Number) pair.get(0)).intValue();
					}
					// Example: the target is at 200 and the previous card at 100, so the new index
					// is 150; a gap of 1, such as 150 and 151, cannot fit a card between them.
					if (firstValue - secondValue >= 2) {
						listIndex = (firstValue + secondValue) / 2;
					} else {
						// No gap left before the target: shift it and all following cards down
						listIndex = secondValue + STEP;
						{
							ScCardCriteria crit0 = new ScCardCriteria();
							applyCardFilter(crit0, projectId, cardType, parentId, release);
							crit0.listIndex.ge(firstValue);
							ScCard card0 = null;
							for (ScCard card : crit0.listScCard()) {
								card0 = card;
								card0.setListIndex(card0.getListIndex() + STEP_DOUBLE);
								card0.setModifiedAt(now);
								ScCardDAO.save(card0);
							}
						}
					}
				}
			}
			// Appends at the highest sibling index plus 100; with no siblings the max projection
			// is not a Number and the default 100 stays.
			if (beforeId == null) {
				ScCardCriteria maxCrit = new ScCardCriteria();
				applyCardFilter(maxCrit, projectId, cardType, parentId, release);
				maxCrit.setProjection(Projections.max("listIndex"));
				Object maxObjVal = maxCrit.uniqueResult();
				if (maxObjVal instanceof Number) {
					listIndex = ((Number) maxObjVal).intValue() + STEP;
				}
			}
		}
		return listIndex;
	}

	/**
	 * Restricts a card query to one sibling list: same project and type, the given parent card or
	 * top level, and the given release or no release.
	 */
	private static void applyCardFilter(ScCardCriteria crit, int projectId, short cardType, Integer parentId, ScRelease release) {
		crit.projectId.eq(projectId);
		crit.cardType.eq(cardType);
		if (parentId == null) {
			crit.parentId.isNull();
		} else {
			ScCardCriteria sub = crit.createParentCriteria();
			sub.cardId.eq(parentId);
		}
		if (release != null) {
			crit.releaseId.eq(release.getId());
		} else {
			crit.releaseId.isNull();
		}
	}

	/**
	 * Works like calculateCardIndex, but the sibling list is every release of the project, and the
	 * same criteria object is reused for the neighbour query and for the max query.
	 */
	private static int calculateReleaseIndex(int projectId, Integer beforeId) throws PersistentException {
		int listIndex = 100;
		long now = System.currentTimeMillis();
		{
			ScReleaseCriteria maxCrit = new ScReleaseCriteria();
			final int STEP = 100;
			final int STEP_DOUBLE = STEP * 2;
			maxCrit.projectId.eq(projectId);
			{
				if (beforeId != null) {
					ScReleaseDetachedCriteria sel = new ScReleaseDetachedCriteria();
					sel.projectId.eq(projectId);
					sel.releaseId.eq(beforeId);
					sel.setProjection(Projections.property("listIndex"));
					maxCrit.listIndex.le(sel);
					maxCrit.listIndex.order(false);
					maxCrit.setProjection(Projections.property("listIndex"));
					maxCrit.setMaxResults(2);
					List<?> pair = maxCrit.list();
					if (pair.size() == 0) {
						beforeId = null;
					} else {
						int firstValue;
						int secondValue;
						if (pair.size() == 1) {
							secondValue = 0;
							firstValue = ((Number) pair.get(0)).intValue();
						} else {
							secondValue = ((Number) pair.get(1)).intValue();
							firstValue = ((Number) pair.get(0)).intValue();
						}
						if (firstValue - secondValue >= 2) {
							listIndex = (firstValue + secondValue) / 2;
						} else {
							// No gap left before the target: shift it and all following releases down
							listIndex = secondValue + STEP;
							{
								ScReleaseCriteria crit0 = new ScReleaseCriteria();
								crit0.projectId.eq(projectId);
								crit0.listIndex.ge(firstValue);
								ScRelease rel0 = null;
								for (ScRelease rel : crit0.listScRelease()) {
									rel0 = rel;
									rel0.setListIndex(rel0.getListIndex() + STEP_DOUBLE);
									rel0.setModifiedAt(now);
									ScReleaseDAO.save(rel0);
								}
							}
						}
					}
				}
				if (beforeId == null) {
					maxCrit.setProjection(Projections.max("listIndex"));
					Object maxObjVal = maxCrit.uniqueResult();
					if (maxObjVal instanceof Number) {
						listIndex = ((Number) maxObjVal).intValue() + STEP;
					}
				}
			}
		}
		return listIndex;
	}

	/**
	 * Shared update path for cards: load the card, check that it belongs to the caller's project,
	 * apply the delegate, stamp the time and save in one transaction, then notify and run
	 * postCommit.
	 */
	private void updateCard(int cardId, ScUpdateDelegate<ScCard> delegate) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			ScCard card = findCard(cardId);
			// Cards of other projects produce the same 404 as missing ids, because findCard itself
			// does not filter by project.
			if (card == null || (int) card.getProjectId() != getClientInfo().getProjectId())
				throw new NotFoundException("Card #" + cardId + " not found.");
			delegate.perform(card);
			card.setModifiedAt(System.currentTimeMillis());
			ScCardDAO.save(card);
			t.commit();
			ProjectSessionRegistry.getInstance().notifyProjectModified(card.getProjectId());
			delegate.postCommit(card);
		} catch (PersistentException err) {
			if (t != null) {
				t.rollback();
			}
			throw err;
		}
	}

	/**
	 * Looks up a card by id across all projects; callers that need project scoping check
	 * getProjectId themselves.
	 */
	static ScCard findCard(int cardId) throws PersistentException {
		ScCardCriteria crit = new ScCardCriteria();
		crit.cardId.eq(cardId);
		return crit.uniqueScCard();
	}

	/**
	 * Creates a top-level activity with status 0 from the raw request body as its name;
	 * createActivity uses status 1 instead.
	 */
	@POST
	@Path("/card/activity/backlog")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createBacklogActivity(String name) throws PersistentException {
		return createCard(getClientInfo().getProjectId(), name, (short) 1, 0, null,
				null, null, null);
	}

	/**
	 * Creates a top-level epic with status 3, the only status that createCardImpl accepts for an
	 * epic without a user task; structure 1 refuses with 400.
	 */
	@POST
	@Path("/card/epic/backlog")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createBacklogEpic(String name) throws PersistentException {
		short structure = StoryMapStructureHelper.getStoryMapStructure(TWProjectDAO
				.loadByProjectId(getClientInfo().getProjectId()));
		if (structure == 1)
			throw new BadRequestException("User stories exposed in story map, cannot create epic.");
		return createCard(getClientInfo().getProjectId(), name, (short) 3, 3, null, null,
				null, null);
	}

	/**
	 * Links a model element, identified by vpId, to a backlog activity: either a new one, or the
	 * existing activity backlogActivityId, which gets the link if the element was already linked
	 * elsewhere. It returns the activity id, or -1 when backlogActivityId is not a type 1 card of
	 * this project.
	 */
	@POST
	@Path("/card/backlog")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public int createBacklogActivity(@FormParam("vpId") final String vpId, @FormParam("name") String name,
			@FormParam("modelType") final String modelType, @FormParam("backlogActivityId") Integer backlogActivityId)
			throws PersistentException {
		ScClientInfo info = getClientInfo();
		ScUpdateDelegate<ScCard> ud = new ScUpdateDelegate<ScCard>() {

			@Override
			public void perform(ScCard activity) {
				ScModelElement elem = activity.getSendFrom();
				if (elem == null) {
					elem = ScModelElementDAO.createScModelElement();
					activity.setSendFrom(elem);
				}
				elem.setName(null);
				elem.setVpId(vpId);
				elem.setModelType(modelType);
				// A revision of -1 is below any stored project revision, so the next
				// refreshElementFromProject call reloads the element's name and type.
				elem.setVppRevision(-1);
			}
		};
		if (backlogActivityId == null) {
			return createCard(info.getProjectId(), name, (short) 1, 0, null, null,
					null, ud);
		} else {
			ScCardCriteria crit = new ScCardCriteria();
			crit.projectId.eq(info.getProjectId());
			crit.cardId.eq(backlogActivityId);
			crit.cardType.eq((short) 1);
			ScCard card = crit.uniqueScCard();
			if (card != null) {
				{
					ScCardCriteria crit1 = new ScCardCriteria();
					crit1.projectId.eq(info.getProjectId());
					crit1.createSendFromCriteria().vpId.eq(vpId);
					// At most one card per project is expected to hold a given vpId, since
					// uniqueScCard must return a single card.
					ScCard sendFromCard = crit1.uniqueScCard();
					if (sendFromCard != null) {
						// Move the model element link from the card that currently holds it
						ScModelElement elem = sendFromCard.getSendFrom();
						PersistentTransaction t = null;
						try {
							t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
							// The old holder is cleared before the new card takes the same
							// element, so both cards never point at it at once; when the holder is
							// the target card itself, it simply gets the element back.
							sendFromCard.setSendFrom(null);
							sendFromCard.setModifiedAt(System.currentTimeMillis());
							ScCardDAO.save(sendFromCard);
							card.setSendFrom(elem);
							card.setModifiedAt(System.currentTimeMillis());
							ScCardDAO.save(card);
							t.commit();
							ProjectSessionRegistry.getInstance().notifyProjectModified(card.getProjectId());
						} catch (PersistentException err) {
							if (t != null) {
								t.rollback();
							}
							throw err;
						}
					} else {
						// No card holds this vpId yet, so the delegate attaches or rewrites the
						// activity's own element through updateCard.
						updateCard(backlogActivityId, ud);
					}
					return backlogActivityId;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the requested ids that are not type 1 cards of the caller's project; for example,
	 * [5, 7, 9] with activities 5 and 9 returns [7]. An empty list returns an empty list without a
	 * query.
	 */
	@POST
	@Path("/card/validate-backlog")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public List<Integer> validateBacklogActivities(List<Integer> ids) throws PersistentException {
		List<Integer> ret = new ArrayList<Integer>();
		if (!ids.isEmpty()) {
			ret.addAll(ids);
			getClientInfo();
			int projectId = getClientInfo().getProjectId();
			ScCardCriteria crit = new ScCardCriteria();
			crit.cardType.eq((short) 1);
			crit.projectId.eq(projectId);
			crit.cardId.in(ids.toArray(new Integer[ids.size()]));
			crit.setProjection(Projections.property("cardId"));
			List<?> list = crit.list();
			for (Object obj : list) {
				// Removing by Integer object removes a value rather than a position, and only its
				// first copy, so a repeated id that exists still appears once in the result.
				ret.remove(Integer.valueOf(((Number) obj).intValue()));
			}
		}
		return ret;
	}

	/**
	 * Moves an activity to the backlog: status 0, its children become top-level cards, and its
	 * linked model element is deleted.
	 */
	@PUT
	@Path("/card/activity/{activityId}/to-backlog")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public void sendActivityToBacklog(@PathParam("activityId") final int activityId) throws PersistentException {
		TWProjectDAO.loadByProjectId(getClientInfo().getProjectId());
		updateCard(activityId, new ScUpdateDelegate<ScCard>() {

			@Override
			public void perform(ScCard activity) throws PersistentException {
				activity.setStatus(0);
				for (ScCard child : activity.childCards.toArray()) {
					child.setParent(null);
				}
				ScModelElement elem = activity.getSendFrom();
				if (elem != null) {
					activity.setSendFrom(null);
					// The link is cleared before the element is deleted, so the saved card never
					// refers to a deleted element.
					ScModelElementDAO.delete(elem);
				}
			}
		});
	}

	// STORY MAP IMAGE

	private static File getImageFile(TWProject project) {
		// The image path is <resolved project directory>/storymap/image.png, with the project
		// directory resolved against the current organization's repository folder.
		String projectDirName = NameValidator.resolvePath(project.getProjectDir(),
				InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false);
		File projectDir = new File(projectDirName);
		File storyMapDir = new File(projectDir, "storymap");
		File ret = new File(storyMapDir, "image.png");
		return ret;
	}

	/**
	 * Stores the story map PNG for a project by id. It authenticates from the raw request and
	 * returns 401 without a license holder, 400 for an unknown project, and 403 when the user is
	 * not among the project's users.
	 */
	@PUT
	@Path("/{projectId}/image")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public void updateImage(@Context HttpServletRequest request, @PathParam("projectId") int projectId, byte[] image)
			throws PersistentException, IOException {
		LicenseHolder lh = ScProjectResource.checkAuthorizedWithoutInit(request);
		if (lh == null)
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null)
			throw new BadRequestException("Project #" + projectId + " not found.");
		// only a project that the user is tied with, in person or through a group
		if (Arrays.stream(ScProjectResource.listProjectsForUser(lh.getUserInfoId(), true)).noneMatch(p -> p.getId() == projectId))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		File imageFile = getImageFile(project);
		File storyMapDir = imageFile.getParentFile();
		// The storymap directory may not exist yet, so it is created before writing; each upload
		// replaces the whole previous file.
		storyMapDir.mkdirs();
		FileOutputStream out = new FileOutputStream(imageFile);
		try {
			out.write(image);
		} finally {
			out.close();
		}
	}

	/**
	 * Serves the stored PNG for a project found by its string id, after the same request
	 * authentication as the upload; an unknown project gives 500.
	 */
	@GET
	@Path("/{twProjectId}/image")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File downloadImage(@Context HttpServletRequest request, @PathParam("twProjectId") String twProjectId)
			throws PersistentException {
		if (ScProjectResource.checkAuthorizedWithoutInit(request) == null)
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		File ret;
		ProjectHandle projHandle = ProjectService.findProject(twProjectId, false);
		if (projHandle == null) {
			throw new InternalServerErrorException("Project " + twProjectId + " not found.");
		}
		File imageFile = getImageFile(projHandle.getProject());
		if (imageFile.exists()) {
			ret = imageFile;
		} else {
			// A null entity makes JAX-RS send an empty 204 response instead of a file.
			ret = null;
		}
		return ret;
	}
}
