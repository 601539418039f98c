/*
 * Serves the scrum client's project endpoints under /projects. Selecting a project builds a detail
 * DTO from tags, statuses, teams and members, works out write access from the user's direct and
 * group project links, and records the project on the caller's ScClientInfo, which createUserStory
 * later reads. Write endpoints begin a session transaction from VPServerDesignPersistentManager,
 * apply the changes, adjust trunk disk usage by a fixed byte amount per added or removed row, call
 * projectModified, commit, and only then notify other clients through the ScClientController
 * singleton. Other endpoints cover diagram images, vux packages, story listing, temp projects,
 * admin export and member invitations.
 */
package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.ScCardDAO;
import com.vp.vpserver.server.model.ScTeam;
import com.vp.vpserver.server.model.ScTeamCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectDetachedCriteria;
import com.vp.vpserver.server.model.UxTag;
import com.vp.vpserver.server.model.UxTagCriteria;
import com.vp.vpserver.server.model.UxTagDAO;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryDAO;
import com.vp.vpserver.server.model.UxUserStoryStatus;
import com.vp.vpserver.server.model.UxUserStoryStatusCriteria;
import com.vp.vpserver.server.model.UxUserStoryStatusDAO;
import com.vp.vpserver.server.model.UxUserStoryStatusDetachedCriteria;
import com.vp.vpserver.server.model.UxUserStoryTag;
import com.vp.vpserver.server.model.UxUserStoryTagCriteria;
import com.vp.vpserver.server.model.UxUserStoryTagDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectSetCollection;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProjectSetCollection;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;
import com.vp.vpserver.server.uexceler.rest.UserStoryResource;
import com.vp.vpserver.server.uexceler.rest.UxLogHelper;
import com.vp.vpserver.shared.model.CoCreateProjectDTO;
import com.vp.vpserver.shared.model.CoRequestCreateProjectDTO;
import com.vp.vpserver.shared.scrum.ScEpicDTO;
import com.vp.vpserver.shared.scrum.ScManageProjectMemberDTO;
import com.vp.vpserver.shared.scrum.ScMemberDTO;
import com.vp.vpserver.shared.scrum.ScProjectDTO;
import com.vp.vpserver.shared.scrum.ScProjectDetailDTO;
import com.vp.vpserver.shared.scrum.ScProjectMemberDTO;
import com.vp.vpserver.shared.scrum.ScSaveStatusesDTO;
import com.vp.vpserver.shared.scrum.ScSaveTagsDTO;
import com.vp.vpserver.shared.scrum.ScTagDTO;
import com.vp.vpserver.shared.scrum.ScTeamDTO;
import com.vp.vpserver.shared.scrum.ScUserStoryDTO;
import com.vp.vpserver.shared.scrum.ScUserStoryStatusDTO;
import com.vp.vpserver.shared.uexceler.UxUserStoryBasicDTO;
import com.vp.vpserver.shared.uexceler.UxUserStoryDTO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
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
import javax.ws.rs.core.Response.Status;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.LoginSessionHelper;
import app.project.TaskResult;
import app.project.TimedTask;
import app.project.InstanceConfig;
import app.project.ProjectApi;
import app.config.AccessChecker;
import app.config.IdSequence;
import app.sync.GraphQLExporter;
import app.sync.ProjectSessionRegistry;
import app.install.TeamworkServerSetup;
import app.render.UeXcelerSync;
import app.update.UeXcelerProjectHook;
import app.session.SamlLoginHandler;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.command.UserManager;
import app.repository.ProjectHandle;
import app.repository.ProjectService;

import app.vux.VuxArchive;
import app.vux.VuxPackager;

import lib.units.SizeUnits;
import core.log.Log2;
import common.util.IdGenerator;

@Path("/projects")
public class ScProjectResource extends ScResource {

	/**
	 * Empty on purpose. A successful call returns no content, so all the client learns is that its
	 * request still passes the Authorized check, which here admits viewers.
	 */
	@PUT
	@Path("/keep-alive")
	@Authorized(viewer=true, onlineEdition="ex")
	public void keepAlive() {
		// a simple API to keep connection alive
	}

	/**
	 * Finds the project by its twId through ProjectService, answers 404 when no handle comes back,
	 * and otherwise hands the handle's TWProject to selectProjectImpl for the current client.
	 */
	@POST
	@Path("/{projectTwId}/select-vp")
	@Authorized(viewer=true, onlineEdition={"st"})
	public ScProjectDetailDTO selectProject(@Context HttpServletRequest request, @PathParam("projectTwId") String projectTwId) throws PersistentException {
		ProjectHandle projHandle = ProjectService.findProject(projectTwId, false);
		if(projHandle == null) throw new NotFoundException("Project not found.");
		
		return selectProjectImpl(request, projHandle.getProject(), this.getClientInfo().getUserInfoId(), this.getClientInfo());
	}
	
	/**
	 * Same flow as the twId variant, but the project is loaded by its numeric project id. A
	 * missing project gives a 404 that names the id.
	 */
	@POST
	@Path("/{projectId}/select")
	@Authorized(viewer=true, onlineEdition={"st"})
	public ScProjectDetailDTO selectProject(@Context HttpServletRequest request, @PathParam("projectId") int projectId) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project == null) throw new NotFoundException("Project #" + projectId + " not found.");
		
		return selectProjectImpl(request, project, this.getClientInfo().getUserInfoId(), this.getClientInfo());
	}

	/**
	 * Copies the basic project fields, then works out readOnly, then fills the tag, status, team
	 * and member lists. Tags and statuses are keyed by twId, while teams and members are keyed by
	 * the numeric project id. Callers pass the user explicitly because createTempProject has no
	 * bound client yet.
	 */
	public static ScProjectDetailDTO selectProjectImpl(HttpServletRequest request, TWProject project, int userInfoId, ScClientInfo clientInfo) throws PersistentException {
		ScProjectDetailDTO dto = new ScProjectDetailDTO();
		dto.setId(project.getProjectId());
		dto.setName(project.getDisplayName());
		dto.setTrunkTwId(project.getTwId());
		dto.setStoryMapStructure(StoryMapStructureHelper.getStoryMapStructure(project));
		
		int userId = userInfoId;
		
		// Starts read-only, so a missing or invalid session, edition 1, or a user without any
		// write link all leave the project read-only.
		boolean readOnly = true;
		// check user project access to set readonly state		
		final LicenseHolder lh = checkAuthorizedWithoutInit(request);
		if(lh != null) {
			// Only sessions whose edition is not 1 are checked for write access. Edition 1 keeps
			// the project read-only whatever links exist.
			if(lh.getEdition() != 1) {
				VPUser_TWProjectCriteria userProjCri = new VPUser_TWProjectCriteria();
				userProjCri.createVPUserCriteria().createInfoCriteria().userInfoId.eq(userId);
				userProjCri.tWProjectId.eq(project.getId());
				// Caps the query at one row, so the unique lookup still gets a single row if the
				// user is linked more than once.
				userProjCri.setMaxResults(1);
				VPUser_TWProject vpUserProject = userProjCri.uniqueVPUser_TWProject();
				if(vpUserProject != null && vpUserProject.getUpdateProject()) {
					readOnly = false;
				}
				// Group links are consulted only when the direct link is missing or lacks
				// updateProject. One group link with updateProject is enough to grant write.
				if(readOnly) {
					// not found or readonly, search group access
					VPUserGroup_TWProjectCriteria userGroupProjCri = new VPUserGroup_TWProjectCriteria();
					// Joins group to users to info so that any group containing this userInfoId
					// and linked to the project matches.
					userGroupProjCri.createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(userId);
					userGroupProjCri.tWProjectId.eq(project.getId());
					userGroupProjCri.setMaxResults(1);
					VPUserGroup_TWProject vpUserGroupProject = userGroupProjCri.uniqueVPUserGroup_TWProject();
					if(vpUserGroupProject != null && vpUserGroupProject.getUpdateProject()) {
						readOnly = false;
					}
				}
			}
		}
		dto.setReadOnly(readOnly);		
		dto.setTags(listTagsInternal(project.getTwId()));
		dto.setUserStoryStatuses(listStatusesInternal(project.getTwId()));
		dto.setTeams(listTeamsInternal(project.getProjectId()));
		dto.setMembers(listMembersInternal(project.getProjectId()));
		// clientInfo may be null, as from createTempProject without a session token. When present,
		// the client is bound to this project for later calls such as createUserStory.
		if(clientInfo != null)
			clientInfo.setProjectId(project.getProjectId());
		return dto;
	}
	
	/**
	 * Creates, updates and deletes tags in a single transaction, in that order. Usage is counted
	 * in bytes: plus 4096 per new tag, minus 4096 per deleted tag, minus 1024 per removed story
	 * link. Example: two new tags plus one deleted tag that three stories used gives 8192 - 3072 -
	 * 4096 = 1024 bytes. The committed, reloaded list is returned and broadcast.
	 */
	@POST
	@Path("/{projectId}/tags")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized
	public ScTagDTO[] saveTags(@PathParam("projectId") int projectId, ScSaveTagsDTO dto) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		// A missing project is reported as 500 here, not 404 as in the select endpoints.
		if(project == null) throw new InternalServerErrorException("Project not found.");
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			long usage = 0;
			long modifiedAt = System.currentTimeMillis();
			// create tags
			ScTagDTO newTags[] = dto.getNewTags();
			if(newTags != null) {
				for(ScTagDTO newTag: newTags) {
					UxTag tag = UxTagDAO.createUxTag();
					// Each new tag gets three identifiers: tagId from IdSequence, and separate
					// vpId and baggageId values from IdGenerator.
					tag.setTagId(IdSequence.getInstance().nextId());
					tag.setVpId(IdGenerator.generate());
					tag.setBaggageId(IdGenerator.generate());
					tag.setName(newTag.getName());
					tag.setDescription(newTag.getDescription());
					tag.setFgColor(newTag.getFgColor());
					// The DTO's color maps to the stored background color. The stored inactive
					// flag is the inverse of the DTO's active flag.
					tag.setBgColor(newTag.getColor());
					tag.setInactive(!newTag.getActive());
					tag.setModifiedAt(modifiedAt);
					tag.setTwProjectId(project.getTwId());
					if(!UxTagDAO.save(tag))
						throw new InternalServerErrorException("Save UxTag failed.");
					usage += 4096;
				}
			}
			
			// update tags
			ScTagDTO updateTags[] = dto.getUpdateTags();
			if(updateTags != null) {
				for(ScTagDTO updateTag: updateTags) {
					// Updates look a tag up by its tag id alone. An unknown id aborts the whole
					// save with 404.
					UxTag tag = UxTagDAO.loadByTagId(updateTag.getId());
					if(tag == null) throw new NotFoundException("UxTag #" + updateTag.getId() + " not found.");
					tag.setName(updateTag.getName());
					tag.setDescription(updateTag.getDescription());
					tag.setFgColor(updateTag.getFgColor());
					tag.setBgColor(updateTag.getColor());
					tag.setInactive(!updateTag.getActive());
					tag.setModifiedAt(modifiedAt);
					if(!UxTagDAO.save(tag))
						throw new InternalServerErrorException("Save UxTag failed.");
				}
			}
			
			// delete tags
			int deleteTags[] = dto.getDeleteTags();
			// A null or empty list skips this block, so no IN query is built over an empty array.
			if(deleteTags != null && deleteTags.length > 0) {
				// remove the deleted tags from user stories
				UxUserStoryTagCriteria usTagCri = new UxUserStoryTagCriteria();
				usTagCri.tagId.in(deleteTags);
				UxUserStoryTag[] usTags = usTagCri.listUxUserStoryTag();
				for(UxUserStoryTag usTag: usTags) {
					UxUserStoryTagDAO.delete(usTag);
					usage -= 1024;
				}
				
				for(int deleteTag: deleteTags) {
					UxTag tag = UxTagDAO.loadByTagId(deleteTag);
					if(tag == null) throw new NotFoundException("UxTag #" + deleteTag + " not found.");
					if(!UxTagDAO.delete(tag))
						throw new InternalServerErrorException("Delete UxTag failed.");
					usage -= 4096;
					
					// The log entry uses the twId and name of the tag just deleted, read from the
					// loaded entity.
					UxLogHelper.tagDeleted(tag.getTwProjectId(), deleteTag, tag.getName());
				}
			}
			
			// Disk usage is reported only when the net change is non-zero and the instance is
			// cloud or embedded. The byte total is converted with SizeUnits.toKilobytes first.
			if(usage != 0L && InstanceConfig.isCloudOrEmbedded()) {
				long freemiumUsage = SizeUnits.toKilobytes(usage);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByTwId(InstanceConfig.getCurrentOrganizationId(), project.getTwId(), freemiumUsage, true);
			}
			// projectModified runs while the transaction is still open, before commit.
			projectModified(project.getTwId());
			t.commit();			
			
			// The list is reloaded after commit, so the value returned and the broadcast both
			// carry the committed, name-ordered tags.
			ScTagDTO[] tags = listTagsInternal(project.getTwId());
			ScClientController.instance().projectTagsUpdated(projectId, tags, _clientId);
			return tags;
		} catch (PersistentException e) {
			if(t != null) {
				t.rollback();
			}
			throw e;
		}
	}
	
	/**
	 * Handles status create, update, delete and reordering in one transaction for professional
	 * users. New status ids continue from the project's current maximum. Deletion is refused while
	 * any non-deleted story uses the status, and also refused when it would leave the project with
	 * no statuses. The order array then assigns projectListIndex values from 0 upward.
	 */
	@POST
	@Path("/{projectId}/statuses")
	@Consumes(MediaType.APPLICATION_JSON)
	@Authorized(professional = true)
	public ScUserStoryStatusDTO[] saveStatuses(@PathParam("projectId") int projectId, ScSaveStatusesDTO dto) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project == null) throw new InternalServerErrorException("Project not found.");
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			long usage = 0;
			
			long modifiedAt = System.currentTimeMillis();
			
			// create statuses
			ScUserStoryStatusDTO newStatuses[] = dto.getNewStatuses();
			if(newStatuses != null && newStatuses.length > 0) {
				UxUserStoryStatusCriteria statusCriteria = new UxUserStoryStatusCriteria();
				statusCriteria.twProjectId.eq(project.getTwId());
				// Uses a max projection over statusId within this project. It is null when the
				// project has no statuses, so numbering then starts at 1.
				statusCriteria.setProjection(Projections.max("statusId"));
				Object o = statusCriteria.uniqueResult();
				// starts from 1
				short statusId = 1;
				if(o != null)
					statusId = (short) (((Number)o).shortValue() + 1);
				
				for(ScUserStoryStatusDTO newStatus: newStatuses) {
					UxUserStoryStatus status = UxUserStoryStatusDAO.createUxUserStoryStatus();
					status.setVpId(IdGenerator.generate());
					status.setBaggageId(IdGenerator.generate());
					status.setStatusId(statusId++);
					// The assigned id is written back into the request DTO, because the order step
					// below resolves -1 placeholders through these DTOs.
					newStatus.setStatusId(status.getStatusId());
					status.setName(newStatus.getName());
					status.setDescription(newStatus.getDescription());
					status.setFgColor(newStatus.getFgColor());
					status.setBgColor(newStatus.getBgColor());
					status.setAllConfirmationsCompleted(newStatus.isAllConfirmationCompleted());
					status.setReadOnlyExceptConfirmations(newStatus.isReadOnlyExceptConfirmation());
					status.setReadOnly(newStatus.isReadOnly());
					status.setModifiedAt(modifiedAt);
					status.setTwProjectId(project.getTwId());
					if(!UxUserStoryStatusDAO.save(status))
						throw new InternalServerErrorException("Save UxUserStoryStatus failed.");
					usage += 4096;
				}
			}
			
			// update statuses
			ScUserStoryStatusDTO updateStatuses[] = dto.getUpdateStatuses();
			if(updateStatuses != null) {
				for(ScUserStoryStatusDTO updateStatus: updateStatuses) {
					// Status lookups always filter on both twProjectId and statusId, since the
					// same statusId exists in other projects.
					UxUserStoryStatusCriteria statusCriteria = new UxUserStoryStatusCriteria();
					statusCriteria.twProjectId.eq(project.getTwId());
					statusCriteria.statusId.eq(updateStatus.getStatusId());
					UxUserStoryStatus status = statusCriteria.uniqueUxUserStoryStatus();
					if(status == null) throw new NotFoundException("UxUserStoryStatus #" + updateStatus.getStatusId() + " not found.");
					status.setName(updateStatus.getName());
					status.setDescription(updateStatus.getDescription());
					status.setFgColor(updateStatus.getFgColor());
					status.setBgColor(updateStatus.getBgColor());
					status.setAllConfirmationsCompleted(updateStatus.isAllConfirmationCompleted());
					status.setReadOnlyExceptConfirmations(updateStatus.isReadOnlyExceptConfirmation());
					status.setReadOnly(updateStatus.isReadOnly());
					status.setModifiedAt(modifiedAt);
					if(!UxUserStoryStatusDAO.save(status))
						throw new InternalServerErrorException("Save UxUserStoryStatus failed.");
				}
			}
			
			// delete statuses
			short deleteStatuses[] = dto.getDeleteStatuses();
			if(deleteStatuses != null && deleteStatuses.length > 0) {
				// check has any stories use these statuses
				UxUserStoryCriteria usCri = new UxUserStoryCriteria();
				// Soft-deleted stories are ignored, so a status used only by deleted stories can
				// still be removed.
				usCri.deleted.eq(false);
				usCri.twProjectId.eq(project.getTwId());
				usCri.status.in(deleteStatuses);
				usCri.setProjection(Projections.rowCount());
				Object o = usCri.uniqueResult();
				// The instanceof check also covers a null count result, which counts as not in
				// use.
				if(o instanceof Number && ((Number)o).intValue() > 0)
					throw new BadRequestException("Status in use, delete failed.");
				
				for(short deleteStatus: deleteStatuses) {
					UxUserStoryStatusCriteria statusCriteria = new UxUserStoryStatusCriteria();
					statusCriteria.twProjectId.eq(project.getTwId());
					statusCriteria.statusId.eq(deleteStatus);
					UxUserStoryStatus status = statusCriteria.uniqueUxUserStoryStatus();
					if(status == null) throw new NotFoundException("UxUserStoryStatus #" + deleteStatus + " not found.");
					if(!UxUserStoryStatusDAO.delete(status))
						throw new InternalServerErrorException("Delete UxUserStoryStatus failed.");
					usage -= 4096;
				}
				
				// check cannot delete all statues
				UxUserStoryStatusCriteria statusCriteria = new UxUserStoryStatusCriteria();
				statusCriteria.twProjectId.eq(project.getTwId());
				statusCriteria.setProjection(Projections.rowCount());
				o = statusCriteria.uniqueResult();
				if(((Number)o).intValue() == 0) throw new BadRequestException("Cannot delete all statuses.");
			}
			
			// Each entry is an existing status id, or -1 meaning the next new status in submission
			// order. Example: order [2, -1, 1, -1] with new ids 6 and 7 assigns indexes 2→0, 6→1,
			// 1→2, 7→3.
			short[] order = dto.getOrder();
			if(order != null) {
				int i = 0;
				int listIndex = 0;
				for(short statusId: order) {
					if(statusId == -1) {
						statusId = newStatuses[i++].getStatusId();
					}
					UxUserStoryStatusCriteria statusCriteria = new UxUserStoryStatusCriteria();
					statusCriteria.twProjectId.eq(project.getTwId());
					statusCriteria.statusId.eq(statusId);
					UxUserStoryStatus status = statusCriteria.uniqueUxUserStoryStatus();
					// Ids with no matching status are skipped without taking an index, so the
					// indexes stay contiguous.
					if(status != null) {
						status.setProjectListIndex(listIndex++);
						UxUserStoryStatusDAO.save(status);
					}
				}
			}
			
			if(usage != 0L && InstanceConfig.isCloudOrEmbedded()) {
				long freemiumUsage = SizeUnits.toKilobytes(usage);
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByTwId(InstanceConfig.getCurrentOrganizationId(), project.getTwId(), freemiumUsage, true);
			}
			projectModified(project.getTwId());
			t.commit();			
			
			// The returned list is ordered by projectListIndex, so it reflects the order just
			// saved.
			return listStatusesInternal(project.getTwId());
		} catch (PersistentException e) {
			if(t != null) {
				t.rollback();
			}
			throw e;
		}
	}
	
	/**
	 * Returns every tag of the project, queried by twId with name ordering, each converted by
	 * toDto.
	 */
	public static ScTagDTO[] listTagsInternal(String projectTwId) throws PersistentException {		
		UxTagCriteria cri = new UxTagCriteria();
		cri.twProjectId.eq(projectTwId);
		cri.name.order(true);	
		UxTag[] uxTags = cri.listUxTag();
		ScTagDTO dtos[] = new ScTagDTO[uxTags.length];
		for(int i=0; i<dtos.length; i++) {
			dtos[i] = ScProjectResource.toDto(uxTags[i]);
		}
		return dtos;
	}
	
	/**
	 * Loads teams by numeric project id and converts each through ScTeamResource.toDTO.
	 */
	public static ScTeamDTO[] listTeamsInternal(int projectId) throws PersistentException {
		List<ScTeamDTO> teamList = new ArrayList<ScTeamDTO>();
		ScTeamCriteria teamCri = new ScTeamCriteria();
		teamCri.projectId.eq(projectId);
		ScTeam[] teams = teamCri.listScTeam();
		for(ScTeam t: teams)
			teamList.add(ScTeamResource.toDTO(t));
		return teamList.toArray(new ScTeamDTO[teamList.size()]);
	}
	
	/**
	 * Gathers users linked directly to the project and users in linked groups, then drops system
	 * users, users disabled or inactive, open-API emails and users failing the identity-provider
	 * match. A missing project yields an empty array. Member order follows HashSet iteration and
	 * has no fixed order.
	 */
	public static ScMemberDTO[] listMembersInternal(int projectId) throws PersistentException {
		List<ScMemberDTO> members = new ArrayList<ScMemberDTO>();
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project != null) {
			VPUser_TWProjectSetCollection vpUserSet = project.vPUser_TWProject;
			VPUserGroup_TWProjectSetCollection vpUserGroupSet = project.vPUserGroup_TWProject;
			VPUser_TWProject[] userProjects = vpUserSet.toArray();
			// A set, so a user reached both directly and through a group, or through two groups,
			// is added once, as far as VPUser equality goes.
			Set<VPUser> vpUsers = new HashSet<VPUser>();
			for(VPUser_TWProject userProj: userProjects)
				vpUsers.add(userProj.getvPUser());
			VPUserGroup_TWProject[] userGroupProjects = vpUserGroupSet.toArray(); 
			for(VPUserGroup_TWProject userGroupProj: userGroupProjects) {
				VPUserGroup userGroup = userGroupProj.getvPUserGroup();
				VPUser[] userInGroup = userGroup.users.toArray();
				for(VPUser u: userInGroup)
					vpUsers.add(u);
			}
			
			// The open-API user list may be null or empty, in which case no one is skipped by
			// email.
			String[] openApiUsers = TeamworkServerSetup.getOpenApiUsers();
			Set<String> openApiUserSet = new HashSet<String>();
			if(openApiUsers != null && openApiUsers.length > 0) {
				for(String email: openApiUsers)
					openApiUserSet.add(email);	
			}
			
			// Built with null arguments only to call matchesUserIdp for each candidate.
			SamlLoginHandler identityProviderHandler = new SamlLoginHandler(null, null);
			
			for(VPUser vpUser: vpUsers) {
				if(vpUser.getSystemUser())
					continue;
				if(!vpUser.getTwActive()) 
					continue;
				// check active
				if(!vpUser.getInfo().getActive())
					continue;
				
				// skip open api user
				if(openApiUserSet.contains(vpUser.getInfo().getEmail()))
					continue;
				if (!identityProviderHandler.matchesUserIdp(vpUser)) {
					continue;
				}
				ScMemberDTO member = new ScMemberDTO(vpUser.getInfo().getUserInfoId(), vpUser.getInfo().getName(), vpUser.getInfo().getEmail(), vpUser.getInfo().getModifiedAt());
				members.add(member);
			}
		}
				
		return members.toArray(new ScMemberDTO[members.size()]);
	}
	
	/**
	 * Returns the project diagram PNG without a state and without annotation. See findDiagramFile
	 * for the missing-file case.
	 */
	@GET
	@Path("/{projectId}/diagrams/{diagramId}")
	@Produces({"image/png"})
	@Authorized
	public File downloadDiagram(@PathParam("projectId") int projectId, @PathParam("diagramId") String diagramId) throws PersistentException {
		return findDiagramFile(projectId, diagramId, null, false);
	}
	
	/**
	 * Annotation is on only when the query value is exactly "true". An absent or different value
	 * means false.
	 */
	@GET
	@Path("/{projectId}/diagrams/{diagramId}/{stateId}")
	@Produces({"image/png"})
	@Authorized
	public File downloadDiagram(@PathParam("projectId") int projectId, @PathParam("diagramId") String diagramId, @PathParam("stateId") String stateId,
			@QueryParam("annotation") String annotation) throws PersistentException {
		return findDiagramFile(projectId, diagramId, stateId, "true".equals(annotation));
	}
	
	/**
	 * Reference diagrams are resolved by UeXcelerSync using the caller's session LicenseHolder,
	 * which is null without a valid session header.
	 */
	@GET
	@Path("/{projectId}/refdiagrams/{diagramId}")
	@Produces({"image/png"})
	@Authorized
	public File downloadReferenceDiagram(@Context HttpServletRequest request, @PathParam("projectId") int projectId, @PathParam("diagramId") String diagramId) throws PersistentException {
		LicenseHolder lh = checkAuthorizedWithoutInit(request);
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project == null) throw new NotFoundException("Project #" + projectId + " not found.");
		return UeXcelerSync.findReferenceDiagram(lh, project, diagramId, null);
	}
	
	@GET
	@Path("/{projectId}/refdiagrams/{diagramId}/{stateId}")
	@Produces({"image/png"})
	@Authorized
	public File downloadReferenceDiagram(@Context HttpServletRequest request, @PathParam("projectId") int projectId, @PathParam("diagramId") String diagramId,
			@PathParam("stateId") String stateId) throws PersistentException {
		LicenseHolder lh = checkAuthorizedWithoutInit(request);
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project == null) throw new NotFoundException("Project #" + projectId + " not found.");
		return UeXcelerSync.findReferenceDiagram(lh, project, diagramId, stateId);
	}
	
	/**
	 * Resolves the diagram path under the project directory. When the file does not exist it
	 * returns null, which JAX-RS sends as 204 No Content.
	 */
	private static File findDiagramFile(int projectId, String diagramId, String stateId, boolean useAnnotation) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if(project == null) throw new NotFoundException("Project #" + projectId + " not found.");
		File file = UeXcelerProjectHook.resolveDiagram(project.getProjectDir(), null, diagramId, stateId, useAnnotation);
		if(!file.exists()) 
			return null;		
		return file;
	}
	
	/**
	 * Mirrors the mapping in saveTags: stored bgColor becomes the DTO color, and stored inactive
	 * becomes !active.
	 */
	public static ScTagDTO toDto(UxTag uxTag) {
		ScTagDTO dto = new ScTagDTO();
		dto.setId(uxTag.getTagId());
		dto.setName(uxTag.getName());
		dto.setDescription(uxTag.getDescription());
		dto.setColor(uxTag.getBgColor());
		dto.setFgColor(uxTag.getFgColor());
		dto.setActive(!uxTag.getInactive());
		return dto;
	}
	
	// get project user has mapping with
	static ScProjectDTO[] listProjectsForUser(int userInfoId, boolean includeOnlineProject) throws PersistentException {
		// Lists non-deleted projects reachable by a direct user link or a group link, combined as
		// an OR of two id subqueries. When includeOnlineProject is false, only scrum projects are
		// kept.
		List<ScProjectDTO> projectList = new ArrayList<ScProjectDTO>();		
		TWProjectCriteria proCri = new TWProjectCriteria();		
		if(!includeOnlineProject)
			proCri.scrum.eq(true);
		proCri.Deleted.eq(false);
		
		// projects that user has singular tie with
		TWProjectDetachedCriteria vpUserProjectCri = new TWProjectDetachedCriteria();
		vpUserProjectCri.createVPUser_TWProjectCriteria().createVPUserCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
		// Projects onto the project's Id, so each subquery yields project ids for the propertyIn
		// test.
		vpUserProjectCri.setProjection(Projections.property("Id"));
		
		// projects that user has group tie with
		TWProjectDetachedCriteria vpUserGroupProjectCri = new TWProjectDetachedCriteria();
		vpUserGroupProjectCri.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
		vpUserGroupProjectCri.setProjection(Projections.property("Id"));
		
		proCri.add(Restrictions.disjunction()
					.add(Subqueries.propertyIn("Id", vpUserProjectCri.getDetachedCriteria()))
					.add(Subqueries.propertyIn("Id", vpUserGroupProjectCri.getDetachedCriteria())));
		List<?> result = proCri.list();
		for(Object o: result) {
			TWProject proj = (TWProject) o;
			// The flag is true only for status 0. Status 1 is what deleteTempProject accepts as a
			// temp project, so those get false.
			ScProjectDTO dto = new ScProjectDTO(proj.getProjectId(), proj.getDisplayName(), proj.getStatus() == 0);
			projectList.add(dto);
		}
		return projectList.toArray(new ScProjectDTO[projectList.size()]);
	}
	
	/**
	 * Returns statuses ordered by projectListIndex. When the project has none, it logs a warning,
	 * creates the defaults through ProjectResource, and calls itself again so the result comes
	 * from the stored defaults.
	 */
	public static ScUserStoryStatusDTO[] listStatusesInternal(String projectTwId) throws PersistentException {
		List<ScUserStoryStatusDTO> statusList = new ArrayList<ScUserStoryStatusDTO>();
		
		UxUserStoryStatusCriteria statusCri = new UxUserStoryStatusCriteria();
		statusCri.twProjectId.eq(projectTwId);
		statusCri.projectListIndex.order(true);
		UxUserStoryStatus[] uxStatuses = statusCri.listUxUserStoryStatus();
		for(UxUserStoryStatus s: uxStatuses) {
			statusList.add(toStatusDto(s));
		}
		
		if(uxStatuses.length == 0) {
			Log2.warn("Missing user story statuses in project " + projectTwId);
			ProjectResource.createDefaultStatuses(projectTwId);
			return listStatusesInternal(projectTwId);
		}
		return statusList.toArray(new ScUserStoryStatusDTO[statusList.size()]);
	}
	
	/**
	 * Copies fields one to one. Only the names differ: the entity uses plural Confirmations and
	 * the DTO singular.
	 */
	private static ScUserStoryStatusDTO toStatusDto(UxUserStoryStatus status) {
		ScUserStoryStatusDTO dto = new ScUserStoryStatusDTO();
		dto.setStatusId(status.getStatusId());
		dto.setName(status.getName());
		dto.setDescription(status.getDescription());
		dto.setBgColor(status.getBgColor());
		dto.setFgColor(status.getFgColor());
		dto.setAllConfirmationCompleted(status.getAllConfirmationsCompleted());
		dto.setReadOnlyExceptConfirmation(status.getReadOnlyExceptConfirmations());
		dto.setReadOnly(status.getReadOnly());
		return dto;
	}
	
	/**
	 * Carries no Authorized annotation, so it checks the session itself and answers 401 without
	 * one. A missing modifiedAt query value binds as 0 for the primitive long. A null package
	 * means 204, otherwise the bytes are sent with a checksum header.
	 */
	@GET
	@Path("/{twProjectId}/download-vux")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadVux(@Context HttpServletRequest request, @PathParam("twProjectId") String twProjectId, @QueryParam("modifiedAt") long lastModifiedAt) throws PersistentException {
		LicenseHolder lh = checkAuthorizedWithoutInit(request);
		if(lh == null)
			return Response.status(Status.UNAUTHORIZED).build();
		
		VuxPackager packager = new VuxPackager();
		VuxArchive vux = packager.pack(twProjectId, lastModifiedAt, true);
		if(vux == null) return Response.noContent().build();		
		
		return Response.ok(vux.getContent()).header("checksum", vux.getChecksum()).build();	
	}
	
	/**
	 * Accepts two headers. X-VP-Session-Token is mapped to a client, and that client's session id
	 * is then used. Only when the token header is absent is X-VP-Session-Id looked up directly. An
	 * unknown client, an unknown session or an invalid session each give null, as does having
	 * neither header.
	 */
	public static LicenseHolder checkAuthorizedWithoutInit(HttpServletRequest request) {
		LicenseHolder lh = null;
		String token = request.getHeader("X-VP-Session-Token");
		if(token != null) {
			ScClientInfo clientInfo = ScClientController.instance().getClient(token);
			if(clientInfo != null) {
				lh = DiagramLookup.getInstance().findSession(clientInfo.getSessionId());
				if(lh == null || !DiagramLookup.getInstance().isSessionValid(lh)) {
					lh = null;
				}
			}
		} else {
			token = request.getHeader("X-VP-Session-Id");
			if(token != null) {
				lh = DiagramLookup.getInstance().findSession(token);
				if(lh == null || !DiagramLookup.getInstance().isSessionValid(lh)) {
					return null;
				}
			}
		}
		return lh;
	}
	
	@GET
	@Path("/{twProjectId}/userstories/basic")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer=true)
	public UxUserStoryBasicDTO[] listAllUserStories(@PathParam("twProjectId") String twProjectId) throws PersistentException {
		// Lists all non-deleted stories of the project with only model id, name and story id.
		UxUserStoryCriteria ustCri = new UxUserStoryCriteria();
		ustCri.deleted.eq(false);
		ustCri.twProjectId.eq(twProjectId);
		UxUserStory[] uxUserStories = ustCri.listUxUserStory();
		UxUserStoryBasicDTO[] dtos = new UxUserStoryBasicDTO[uxUserStories.length];
		for(int i=0; i<dtos.length; i++) {		
			UxUserStory ux = uxUserStories[i];
			dtos[i] = new UxUserStoryBasicDTO();
			dtos[i].setModelId(ux.getModelId());
			dtos[i].setName(ux.getName());
			dtos[i].setUserStoryId(ux.getUserStoryId());			
		}
		return dtos;
	}
	
	@GET
	@Path("/{twProjectId}/userstories/detail")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer=true)
	public UxUserStoryDTO[] listAllUserStoriesDetail(@PathParam("twProjectId") String twProjectId) throws PersistentException {		
		// The subquery keeps status ids of this project that are neither read-only nor
		// read-only-except-confirmations. Stories in any other status are left out.
		UxUserStoryStatusDetachedCriteria activeStatusCri = new UxUserStoryStatusDetachedCriteria();
		activeStatusCri.twProjectId.eq(twProjectId);
		activeStatusCri.readOnly.eq(false);
		activeStatusCri.readOnlyExceptConfirmations.eq(false);
		activeStatusCri.setProjection(Projections.property("statusId"));
		
		UxUserStoryCriteria ustCri = new UxUserStoryCriteria();
		ustCri.deleted.eq(false);
		ustCri.twProjectId.eq(twProjectId);
		ustCri.status.in(activeStatusCri);		
		
		UxUserStory[] uxUserStories = ustCri.listUxUserStory();
		UxUserStoryDTO[] dtos = new UxUserStoryDTO[uxUserStories.length];
		for(int i=0; i<dtos.length; i++) {		
			UxUserStory ux = uxUserStories[i];
			dtos[i] = UserStoryResource.toDTO(ux);
		}
		return dtos;
	}	
	
	@POST
	@Path("/{twProjectId}/userstories")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized
	public ScUserStoryDTO createUserStory(@PathParam("twProjectId") String twProjectId, String name) throws PersistentException {
		// The story goes to the project bound on the client by selectProjectImpl. The path
		// twProjectId is not read, and the body is the raw name string.
		return createUnclassifiedUserStory(getClientInfo().getProjectId(), name, IdGenerator.generate(), IdGenerator.generate(), _clientId, getClientInfo().getUserInfoId());
	}
	
	/**
	 * Creates a story with no epic through ScEpicResource, marks the project modified, commits,
	 * then notifies clients. For story map structure 1 or 2 it also broadcasts a card carrying the
	 * story's id and name, with 3 passed as status and card type.
	 */
	public static ScUserStoryDTO createUnclassifiedUserStory(int projectId, String name, String vpId, String baggageId, String clientId, int userInfo) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();					
			ScUserStoryDTO dto = ScEpicResource.createUserStoryImpl(projectId, null, name, null, null, null, vpId, baggageId, userInfo);
			projectModified(projectId);
			t.commit();
			ScClientController.instance().epicUserStoryCreated(projectId, null, dto, clientId);
			// The structure is read from a fresh project load after commit.
			short structure = StoryMapStructureHelper.getStoryMapStructure(TWProjectDAO.loadByProjectId(projectId));
			if(structure == 1 || structure == 2) {
				ScEpicDTO card = new ScEpicDTO();
				card.setId(dto.getId());
				card.setName(dto.getName());
				card.setStatus(3);
				ScClientController.instance().storyMapCardCreated(projectId, (short) 3, card, null, null, null, clientId);
			}
			return dto;
		} catch (PersistentException e) {
			if(t != null) {
				t.rollback();
			}
			throw e;
		}
	}	
	
	@GET
	@Path("/create/prepare")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized
	public CoRequestCreateProjectDTO prepareCreateProject(@Context HttpServletRequest request) throws PersistentException {
		// Delegates to ProjectApi, which builds the creation form data from the request.
		return ProjectApi.buildCreateProjectDTO(request);
	}
	
	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized
	public ScProjectDetailDTO createProject(@Context HttpServletRequest request, CoCreateProjectDTO createProjectDTO) throws PersistentException {
		// Creates the project through ProjectApi, then selects it, binding the caller's client to
		// the new project.
		return selectProjectImpl(request, ProjectApi.createProject(createProjectDTO, request), getClientInfo().getUserInfoId(), getClientInfo());
	}
	
	@POST
	@Path("/{projectId}/expose-userstory")
	@Authorized
	public void exposeUserStories(@PathParam("projectId") int projectId, @QueryParam("structure") Short structure) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			if(structure == null) structure = (short) 1;
			long usage = 0;
			if(structure.shortValue() == 1) {
				// move all stories under epic
				int listIndex = 100;
				ScCardCriteria cardCri = new ScCardCriteria();
				cardCri.cardType.eq((short) 3);
				cardCri.projectId.eq(projectId);
				cardCri.listIndex.order(true);
				for(ScCard epic: cardCri.listScCard()) {
	            	UxUserStoryCriteria cri = new UxUserStoryCriteria();
	            	cri.epicId.eq(epic.getORMID());
	            	for(UxUserStory userStory: cri.listUxUserStory()) {
	            		// Stories take the parent and release of the card being removed, so they
	            		// stay at the same place in the map.
	            		userStory.setEpic(epic.getParent());
            			userStory.setRelease(epic.getRelease());
            			userStory.setUseCaseListIndex(listIndex);
            			listIndex += 100;
            			UxUserStoryDAO.save(userStory);            			
	            	}
					UxLogHelper.epicDeleted(project.getTwId(), epic.getCardId(), epic.getName());
	            	ScCardDAO.deleteAndDissociate(epic);
					usage -= 1024;
				}
			} else if(structure.shortValue() == 2) {
				// move all features under epic
				ScCardCriteria cardCri = new ScCardCriteria();
				cardCri.cardType.eq((short) 2);
				cardCri.projectId.eq(projectId);
				cardCri.listIndex.order(true);
				ScCard[] features = cardCri.listScCard();
				int listIndex = 100;
				for(ScCard feature: features) {
					// Children are taken in the order given by toArray with the listIndex key,
					// then renumbered from 100 in steps of 100.
					ScCard[] userStories = feature.childCards.toArray("listIndex");
					for(ScCard userStory: userStories) {
						userStory.setParent(feature.getParent());
            			userStory.setListIndex(listIndex);
            			listIndex += 100;
            			ScCardDAO.save(userStory);
					}
					ScCardDAO.deleteAndDissociate(feature);
					usage -= 1024;
				}
			}
			project.setUserStoryMapStructure(structure);
			TWProjectDAO.save(project);
			// Usage is accumulated here whenever AccessChecker has an instance, even when usage is
			// 0.
			if(AccessChecker.getInstance() != null)
				InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(InstanceConfig.getCurrentOrganizationId(), projectId, SizeUnits.toKilobytes(usage), 'x', true);
			t.commit();
			// Sent only after commit, so clients reload the committed structure.
			ScClientController.instance().projectExposedUserStory(projectId, structure, _clientId);
		} catch(PersistentException e) {
			if(t != null)
				t.rollback();
			throw e;
		}
	}
	
	@POST
	@Path("/{projectId}/story-map-structure")
	@Authorized
	public void setStoryMapStructure(@PathParam("projectId") int projectId, @QueryParam("structure") short structure) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			// Only a structure of 0 is written and committed. Any other value makes no change.
			if(structure == 0) {
				TWProject project = TWProjectDAO.loadByProjectId(projectId);
				project.setUserStoryMapStructure(structure);				
				TWProjectDAO.save(project);
				t.commit();
			}
		} catch(PersistentException e) {
			if(t != null)
				t.rollback();
			throw e;
		}
	}
		
	@POST
	@Path("/temp")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ScProjectDetailDTO createTempProject(@Context HttpServletRequest request) throws PersistentException {
		LicenseHolder licenseHolder = checkAuthorizedWithoutInit(request);
		if (licenseHolder == null) throw new WebApplicationException(401);

		TWProject proj = ProjectApi.createProjectForUser("Untitled", licenseHolder.getUserInfoId(), request);

		ScClientInfo clientInfo = null;

		String token = request.getHeader("X-VP-Session-Token");
		if(token != null)
			clientInfo = ScClientController.instance().getClient(token);
		return selectProjectImpl(request, proj, licenseHolder.getUserInfoId(), clientInfo);
	}
	
	@DELETE
	@Path("/temp/{twProjectId}")
	public void deleteTempProject(@Context HttpServletRequest request, @PathParam("twProjectId") String twProjectId) 
	{
		LicenseHolder licenseHolder = checkAuthorizedWithoutInit(request);
		if (licenseHolder == null) throw new WebApplicationException(401);

		final int projectId = InstanceConfig.getCurrentOrganizationId(); // captured for the worker thread
		new Thread("Delete temp project thread")
		{
			public void run()
			{
				// Sets the organization id captured from the request thread before any persistence
				// call, so the worker sees the same current organization.
				InstanceConfig.setCurrentOrganizationId(projectId);
				PersistentTransaction t = null;
				try {
					t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
					TWProject project = TWProjectDAO.loadByTwId(twProjectId);
					if(project == null) throw new NotFoundException("Project " + twProjectId + " not found.");
					// Only projects with status 1 are accepted for deletion.
					if(project.getStatus() != 1) throw new BadRequestException("Project is not temp.");
					deleteTempProjectImpl(project);
					t.commit();
				} catch(PersistentException e) {
					Log2.error(e);
					if(t != null) {
						try {
							t.rollback();
						} catch(PersistentException e2) {
							Log2.error(e2);
						}
					}
				} finally {
					try {
						// Closed in finally on every path, so the worker leaves no open session.
						VPServerDesignPersistentManager.instance().getSession().close();
					} catch(PersistentException e2) {
						Log2.error(e2);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Removes project data, process maps and diagrams, then dissociates direct user links, and
	 * deletes the project row last, after the links.
	 */
	public static void deleteTempProjectImpl(TWProject project) throws PersistentException {
		UeXcelerSync.removeProjectData(project);
		ProcessMapResource.deleteAllMaps(project);
		WDProjectResource.realDeleteAllDiagrams(project);
		for(VPUser_TWProject vpUserProject: project.vPUser_TWProject.toArray())
			VPUser_TWProjectDAO.deleteAndDissociate(vpUserProject);
		TWProjectDAO.delete(project);
	}

	@GET
	@Path("/{projectTwId}/export")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response export(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("projectTwId") String twId, @QueryParam("from") Long from) throws IOException, PersistentException {
		// Requires an admin system login on the HTTP session, otherwise 403.
		if (!LoginSessionHelper.isAdminSystem(request.getSession()))
		{
			throw new ForbiddenException("Require admin login");
		}

		// The zip is streamed straight to the servlet output stream. The returned Response carries
		// no entity.
		response.setHeader("Content-Disposition", "attachment; filename=\"export.zip\"");
		OutputStream outputStream = response.getOutputStream();
		// Passed in empty and not read after export.
		Map<String, int[]> cloneIds = new HashMap<>();
		GraphQLExporter.getInstance().exportProject(twId, from, cloneIds, outputStream);
		outputStream.close();
		return Response.ok().build();
	}


	/**
	 * Project member manager
	 */
	@GET
	@Path("/{projectId}/manage-members")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer=true, onlineEdition={"st"})
	public ScManageProjectMemberDTO manageProjectMembers(@PathParam("projectId") int projectId) throws PersistentException {
		// Allowed when the caller has updateTWProject, or any of their groups has it, or their
		// direct link to this project has manageMember set to true. A null manageMember counts as
		// false. Otherwise 403.
		VPUserCriteria vpUserCri = new VPUserCriteria();
		vpUserCri.createInfoCriteria().userInfoId.eq(getClientInfo().getUserInfoId());
		VPUser vpUser = vpUserCri.uniqueVPUser();
		boolean canEdit = vpUser.getUpdateTWProject();
		if(!canEdit) {
			// check group permission
			VPUserGroup[] groups = vpUser.groups.toArray();
			for(VPUserGroup g: groups) {
				canEdit |= g.getUpdateTWProject();
				if(canEdit)
					break;
			}
		}
		if(!canEdit) {
			// check project
			VPUser_TWProjectCriteria vpUserProjCri = new VPUser_TWProjectCriteria();
			vpUserProjCri.vPUserId.eq(vpUser.getORMID());
			vpUserProjCri.createTWProjectCriteria().projectId.eq(projectId);
			VPUser_TWProject vpUserProj = vpUserProjCri.uniqueVPUser_TWProject();
			if(vpUserProj != null)
				canEdit |= (vpUserProj.getManageMember() != null && vpUserProj.getManageMember());
		}
		if(!canEdit)
			throw new ForbiddenException("You have no permission to manage members of this project. Please ask the workspace manager or another member with such a permission to do this.");
		
		ScManageProjectMemberDTO dto = new ScManageProjectMemberDTO();
		
		// Reuses canEdit for invite rights: createUser on the user or on any of their groups.
		canEdit = vpUser.getCreateUser();
		if(!canEdit) {
			// check group permission
			VPUserGroup[] groups = vpUser.groups.toArray();
			for(VPUserGroup g: groups) {
				canEdit |= g.getCreateUser();
				if(canEdit)
					break;
			}
		}
		dto.setCanInviteMember(canEdit);

		// With projectId 0 or below, no project is loaded and no project member list is set. Only
		// invite rights and the candidate list are returned.
		if(projectId > 0) {
			List<ScProjectMemberDTO> members = new ArrayList<ScProjectMemberDTO>();
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			if(project == null)
				throw new NotFoundException("Project #" + projectId + " not found.");
			// Lists only directly linked users with their write permission. Users who reach the
			// project through groups are not listed.
			for(VPUser_TWProject vpUserProj: project.vPUser_TWProject.toArray()) {
				VPUser member = vpUserProj.getvPUser();
				ScProjectMemberDTO dtoM = new ScProjectMemberDTO();
				dtoM.setEmail(member.getInfo().getEmail());
				dtoM.setId(member.getInfo().getUserInfoId());
				dtoM.setName(member.getInfo().getName());
				dtoM.setWritePermission(vpUserProj.getUpdateProject());
				dtoM.setAcceptedInvite(member.getInviteCode() == null || member.getAcceptInviteAt() != null); // invite code is null  OR  accepted at date is not null
				members.add(dtoM);
			}
			dto.setProjectMembers(members);
		}
		
		// Candidates are users that are not system users, not PmViewer, TwActive, active, and
		// within the active identity provider.
		List<ScProjectMemberDTO> allMembers = new ArrayList<ScProjectMemberDTO>();
		vpUserCri = new VPUserCriteria();
		vpUserCri.SystemUser.eq(false);
		vpUserCri.PmViewer.eq(false);
		vpUserCri.TwActive.eq(true); // exclude disabled
		vpUserCri.createInfoCriteria().active.eq(true); // exclude inactive
		SamlLoginHandler.restrictToActiveIdp(vpUserCri);
		for(VPUser u: vpUserCri.listVPUser()) {
			ScProjectMemberDTO dtoM = new ScProjectMemberDTO();
			dtoM.setEmail(u.getInfo().getEmail());
			dtoM.setId(u.getInfo().getUserInfoId());
			dtoM.setName(u.getInfo().getName());					
			dtoM.setAcceptedInvite(u.getInviteCode() == null || u.getAcceptInviteAt() != null); // invite code is null  OR  accepted at date is not null
			allMembers.add(dtoM);
		}
		dto.setAllMembers(allMembers);
		return dto;
	}
	
	@PUT
	@Path("/{projectId}/manage-members")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer=true, onlineEdition={"st"})
	public void updateProjectMembers(@PathParam("projectId") int projectId, List<ScProjectMemberDTO> members) throws PersistentException {
		// Same edit-permission check as the GET endpoint.
		VPUserCriteria vpUserCri = new VPUserCriteria();
		vpUserCri.createInfoCriteria().userInfoId.eq(getClientInfo().getUserInfoId());
		VPUser vpUser = vpUserCri.uniqueVPUser();
		boolean canEdit = vpUser.getUpdateTWProject();
		if(!canEdit) {
			// check group permission
			VPUserGroup[] groups = vpUser.groups.toArray();
			for(VPUserGroup g: groups) {
				canEdit |= g.getUpdateTWProject();
				if(canEdit)
					break;
			}
		}
		if(!canEdit) {
			// check project
			VPUser_TWProjectCriteria vpUserProjCri = new VPUser_TWProjectCriteria();
			vpUserProjCri.vPUserId.eq(vpUser.getORMID());
			vpUserProjCri.createTWProjectCriteria().projectId.eq(projectId);
			VPUser_TWProject vpUserProj = vpUserProjCri.uniqueVPUser_TWProject();
			if(vpUserProj != null)
				canEdit |= (vpUserProj.getManageMember() != null && vpUserProj.getManageMember());
		}
		if(!canEdit)
			throw new ForbiddenException("You have no permission to manage members of this project. Please ask the workspace manager or another member with such a permission to do this.");
	
		List<ScProjectMemberDTO> invites = new ArrayList<ScProjectMemberDTO>();
		// Maps the current direct links by userInfoId. Each submitted member with a positive id is
		// removed from the map, so whatever is left at the end was omitted by the client and gets
		// deleted. Example: current {10, 11} and submitted [10, 12, new email] updates 10, links
		// 12, invites the email and unlinks 11.
		Map<Integer, VPUser_TWProject> dbMembers = new HashMap<Integer, VPUser_TWProject>();
		TWProject project = null;
		if(projectId > 0) {
			project = TWProjectDAO.loadByProjectId(projectId);
			if(project == null)
				throw new NotFoundException("Project #" + projectId + " not found.");
			for(VPUser_TWProject t: project.vPUser_TWProject.toArray())
				dbMembers.put(t.getvPUser().getInfo().getUserInfoId(), t);
			for(ScProjectMemberDTO member: members) {
				// A positive id is an existing user's userInfoId. A zero or negative id means a
				// new invite identified by email.
				if(member.getId() > 0) {
					VPUser_TWProject dbMember = dbMembers.remove(member.getId());
					if(dbMember == null) {
						// add
						VPUser_TWProject t = VPUser_TWProjectDAO.createVPUser_TWProject();
						t.setUpdateProject(member.getWritePermission());
						VPUserCriteria userCri = new VPUserCriteria();
						userCri.createInfoCriteria().userInfoId.eq(member.getId());
						t.setvPUser(userCri.uniqueVPUser());
						t.settWProject(project);
						VPUser_TWProjectDAO.save(t);
					} else {
						// update permission
						if(dbMember.getUpdateProject() != member.getWritePermission()) {
							dbMember.setUpdateProject(member.getWritePermission());
							VPUser_TWProjectDAO.save(dbMember);
						}
					}
				} else {
					// An email outside the organization's allowed domains aborts the whole request
					// with 400 before anything is committed by the invite step.
					if (!InstanceConfig.isEmailAllowed(member.getEmail()))
						throw new BadRequestException("Invalid email domain for one or more email addresses, invitation aborted. Please make sure the emails are within: "+InstanceConfig.getCurrentOrganization().getRestrictedEmailDomains());
					
					invites.add(member);
				}
			}
		} else {
			for(ScProjectMemberDTO member: members) {
				if(member.getId() <= 0) {
					invites.add(member);
				}
			}
		}
		
		// Invites need createUser rights on the user or a group, checked only when there is at
		// least one invite.
		if(!invites.isEmpty()) {
			// check rights on creating user
			canEdit = vpUser.getCreateUser(); 
			if(!canEdit) {
				// check group permission
				VPUserGroup[] groups = vpUser.groups.toArray();
				for(VPUserGroup g: groups) {
					canEdit |= g.getCreateUser();
					if(canEdit)
						break;
				}
			}
			if(!canEdit)
				throw new ForbiddenException("You have no permission to invite members. Please ask the workspace manager or another member with such a permission to do this.");
		
			final TWProject p = project;
			final List<ScProjectMemberDTO> finalInvites = invites;
			final VPUser owner = vpUser;
			
			// Invites run under TimedTask with 30000 passed as the timeout, in their own
			// transaction. Each invited user is linked to the project when one exists and
			// inviteUser returned a user.
			TaskResult r = new TimedTask<VPUser>(30000, vpUser) {
				@Override
				protected void run(VPUser o) throws Throwable {
					PersistentTransaction t = null;
					try {
						t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
						for(ScProjectMemberDTO dto: finalInvites) {
							VPUser newUser = UserManager.inviteUser(null, owner, dto.getName(), dto.getEmail(), null);
							if(p != null && newUser != null) {
								VPUser_TWProject t2 = VPUser_TWProjectDAO.createVPUser_TWProject();
								t2.setUpdateProject(dto.getWritePermission());
								t2.setvPUser(newUser);
								t2.settWProject(p);
								VPUser_TWProjectDAO.save(t2);
							}
						}
						t.commit();
					} catch(Throwable e) {
						Log2.error(e);
						if(t != null)
							t.rollback();
						throw e;
					}					
				}		
			}.start();
			if(r.getError() != null)
				throw new InternalServerErrorException(r.getError());
			// Not successful without an error is reported as an email timeout.
			if(!r.isSuccess())
				throw new InternalServerErrorException("Sending email timeout");				
		}
		
		// Removals run after the invites, so a failed invite throws before any omitted member is
		// unlinked.
		if(!dbMembers.isEmpty()) {
			for(VPUser_TWProject m: dbMembers.values())
				VPUser_TWProjectDAO.deleteAndDissociate(m);
		}		
		
		// Clients are notified of the change even when projectId is 0 or below.
		ScClientController.instance().projectMemberChanged(projectId);
	}
	
	// resend invite
	@POST
	@Path("/resend-invite/{userInfoId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Authorized(viewer=true, onlineEdition={"st"})
	public void resendInvite(@PathParam("userInfoId") int userInfoId) throws PersistentException {
		// Resends only while the user has an inviter id, no accept time and an invite code. Any
		// other state, including a missing inviter id, is answered with 400 "Already accepted
		// invitation".
		VPUserCriteria vpUserCri = new VPUserCriteria();
		vpUserCri.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser vpUser = vpUserCri.uniqueVPUser();

		VPUser creator = null;
		Integer createId=vpUser.getInvitedByVPUserId();
		if (createId!=null && vpUser.getAcceptInviteAt()==null && vpUser.getInviteCode()!=null) {
			creator=VPUserDAO.loadVPUserByORMID(createId.intValue());

			final VPUser finalCreator=creator;
			final VPUser finalVPUser=vpUser;

			// The email is sent under TimedTask with 30000 passed as the timeout, with the inviter
			// and the invited user as the task arguments. An error or timeout becomes a 500.
			TaskResult r = new TimedTask<VPUser[]>(30000, new VPUser[]{finalCreator, finalVPUser}) {
				@Override
				protected void run(VPUser[] o) throws Throwable {
					UserManager.sendInviteEmail(null,o[0],o[1],null);
				}
			}.start();
			if (r.getError()!=null) {
				throw new InternalServerErrorException(r.getError());
			}
			if (!r.isSuccess()) {
				throw new InternalServerErrorException("Sending email timeout");
			}
			return;
		} else {
			// already accepted
			throw new BadRequestException("Already accepted invitation");
		}
	}
}
