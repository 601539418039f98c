/*
 * Serves the administration REST API under /projects. It lists, creates, imports, configures and
 * deletes projects, and handles their branches, revisions, members, watchers, publishing viewers
 * and the folder tree that groups them. Each endpoint first checks the login, and usually a
 * teamwork permission, from the injected request. It then reads or changes persistent entities
 * through the generated Criteria and DAO classes and maps them to the shared Ad* DTOs through
 * private converters such as toProjectDTO, toBranchDTO and toProjectDetailDTO. Writes run in a
 * PersistentTransaction from VPServerDesignPersistentManager, and notifications to other services
 * are sent after commit. Paged lists return a hash that the client sends back so the server can
 * tell whether earlier pages went stale.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.client.rpc.teamworkserver.TeamworkServerControllerException;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectFolder;
import com.vp.vpserver.server.model.TWProjectFolderCriteria;
import com.vp.vpserver.server.model.TWProjectFolderDAO;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectWatcher;
import com.vp.vpserver.server.model.TWProjectWatcherDAO;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramDAO;
import com.vp.vpserver.server.model.TWPublisherGroupViewer;
import com.vp.vpserver.server.model.TWPublisherGroupViewerDAO;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.TWReferencedProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.shared.admin.AdActiveProjects;
import com.vp.vpserver.shared.admin.AdBranchContextDTO;
import com.vp.vpserver.shared.admin.AdBranchDTO;
import com.vp.vpserver.shared.admin.AdBranchDetailDTO;
import com.vp.vpserver.shared.admin.AdClientPermission;
import com.vp.vpserver.shared.admin.AdCreateProjectDTO;
import com.vp.vpserver.shared.admin.AdFetchDTO;
import com.vp.vpserver.shared.admin.AdFolderDTO;
import com.vp.vpserver.shared.admin.AdFolderProjectListDTO;
import com.vp.vpserver.shared.admin.AdImportProjectStatus;
import com.vp.vpserver.shared.admin.AdMemberBasicDTO;
import com.vp.vpserver.shared.admin.AdMembersAndGroupsDTO;
import com.vp.vpserver.shared.admin.AdSelriTiaViewerDTO;
import com.vp.vpserver.shared.admin.AdProjectBasicDTO;
import com.vp.vpserver.shared.admin.AdProjectDTO;
import com.vp.vpserver.shared.admin.AdProjectDetailDTO;
import com.vp.vpserver.shared.admin.AdProjectMemberDTO;
import com.vp.vpserver.shared.admin.AdProjectReference;
import com.vp.vpserver.shared.admin.AdProjectRevDTO;
import com.vp.vpserver.shared.admin.AdProjectWatcherDTO;
import com.vp.vpserver.shared.admin.AdaSaveProjectParametersDTO;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.command.LdapEnabledCheck;
import app.config.OrganizationManager;
import app.install.TeamworkServerSetup;
import app.naming.ProjectNameFormatter;
import app.notify.AttachmentFiles;
import app.notify.BackgroundServices;
import app.follow.DiagramFollowService;
import app.project.FeatureFlags;
import app.project.InstanceConfig;
import app.project.ListSyncHelper;
import app.project.LoginSessionHelper;
import app.project.ProjectDeleteLock;
import app.project.ServerFolders;
import app.render.UeXcelerSync;
import app.report.MilestoneCriteriaFactory;
import app.report.TasifierSync;
import app.session.BranchSaveContext;
import app.session.ProjectImporter;
import app.session.SaveContext;
import app.session.ProjectSaveContext;
import app.session.RevisionPurger;
import app.session.SamlLoginHandler;
import app.session.SessionUtil;
import app.sync.ProjectSessionRegistry;
import app.update.ProjectUpdateNotifier;
import app.update.UeXcelerProjectHook;
import app.user.DiagramLookup;

import core.protocol.GroupInfo;
import core.protocol.GroupMemberRequest;
import core.protocol.PermissionEntry;
import core.protocol.ProjectMember;
import core.protocol.ProjectSaveRequest;
import lib.io.RevisionEntry;
import core.protocol.RevisionListResult;
import core.protocol.SaveResult;
import core.protocol.UserInfo;
import lib.units.SizeUnits;
import common.util.IdGenerator;
import core.log.Log2;
import lib.naming.NameValidator;

/*
 * Resource for project
 */
@Path("/projects")
public class ProjectResource extends AdResource{
	/**
	 * Page length for revision listings. A stale-page reload adds the number of entries already
	 * fetched on top of it.
	 */
	private static final int revisionPageSize = 50;
	/**
	 * Page length for branch listings. listBranches enlarges it in the same way when it finds that
	 * the client's earlier pages are stale.
	 */
	private static final int branchPageSize = 20;
	
	/**
	 * JAX-RS injects the request, and the private converters read the session and login user from
	 * it. They therefore only work while a request is being served.
	 */
	@Context
	HttpServletRequest servletRequest;
	
	/**
	 * Lists live projects sorted by name, ignoring case, and skips deleted ones and any whose
	 * status is 1. A non-blank query matches DisplayName as a case-insensitive substring across
	 * all folders. Otherwise only projects directly in folderId are returned, and a null folderId
	 * selects projects that have no folder. Each DTO is built with allSize true, so on cloud or
	 * embedded servers its size includes branch totals, at the cost of one aggregate query per
	 * project.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)	
	public AdProjectDTO[] listProjects(@QueryParam("folderId") Integer folderId, @QueryParam("query") String query) throws PersistentException {		
		checkLogin(servletRequest, false);
	    checkTeamworkManageProject(servletRequest);
	    
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.addOrder(Order.asc("Name").ignoreCase());
		criteria.Deleted.eq(false);
		criteria.status.ne((short) 1);
		if(query != null && query.trim().length() > 0) {
			criteria.DisplayName.ilike("%" + query + "%");
		}else {
			criteria.projectFolderId.eqOrIsNull(folderId);
		}
		TWProject[] projects = criteria.listTWProject();
		
		AdProjectDTO[] projectsDTO = new AdProjectDTO[projects.length];
		for(int i = 0; i < projects.length; i++) {
			projectsDTO[i] = toProjectDTO(projects[i], true);
		}
		return projectsDTO;
	}	
	
	/**
	 * Returns the name, folder and twId of every live project, together with the complete folder
	 * list. A caller holding the delete-user permission is excused from the manage-project check
	 * that the other listing endpoints require.
	 */
	@GET
	@Path("/active")
	@Produces(MediaType.APPLICATION_JSON)	
	public AdActiveProjects listActiveProjects() throws PersistentException {		
		checkLogin(servletRequest, false);
		
		if(!LoginSessionHelper.getPermission(servletRequest.getSession()).isTwDeleteUser()){
			checkTeamworkManageProject(servletRequest);
		}

		AdActiveProjects activeProjects = new AdActiveProjects();
		
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.Name.order(true);
		criteria.Deleted.eq(false);
		criteria.status.ne((short) 1);
		TWProject[] projects = criteria.listTWProject();
		
		AdProjectBasicDTO[] projectsDTO = new AdProjectBasicDTO[projects.length];
		for(int i = 0; i < projects.length; i++) {
			projectsDTO[i] = toProjectBasicDTO(projects[i]);
		}
		activeProjects.setProjects(projectsDTO);
		activeProjects.setFolders(listAllFolders());
		return activeProjects;
	}	
	
	/**
	 * Pages through a project's undeleted branches sorted by BranchName. The returned hash is the
	 * sum of position times branch id over every branch the client now holds, with positions
	 * counted from 1. The client sends it back with from set to how many branches it already has.
	 */
	@GET
	@Path("/{projectId}/branches")
	@Produces(MediaType.APPLICATION_JSON)
	public AdFetchDTO<AdBranchDTO> listBranches(@QueryParam("from") int from, @QueryParam("hash") int hash, @PathParam("projectId") int projectId) throws PersistentException {		
		checkLogin(servletRequest, false);
	    checkTeamworkManageProject(servletRequest);
		
		boolean reload = false;
		int page =  branchPageSize;
		
		// For a later page, the server recomputes the hash over the first from branches in the
		// same order. Example: held ids 5 then 9 give 1*5 + 2*9 = 23. If the server now finds 5
		// then 7, it gets 19, the client's copy is stale, and the list is reloaded from 0 with
		// page 20 + 2 = 22.
		if(from > 0 && hash > 0) {
			// Check hash for partial reload
			TWBranchCriteria criteria = new TWBranchCriteria();
			criteria.createTWProjectCriteria().projectId.eq(projectId);
			criteria.BranchName.order(true);		
			criteria.Delete.eq(false);
			// Only ids are projected, because the check needs nothing else from the rows.
			criteria.setProjection(Projections.property("Id"));
			criteria.setMaxResults(from);
			List<Number> list = criteria.list();			
			int checkHash = 0;
			int count = list.size();
			for(int idx = 0; idx < count; idx++){
				Number id = list.get(idx);
				// Int arithmetic may wrap on large lists, but it wraps the same way in both
				// computations, so equal lists still give equal hashes.
				checkHash += ((idx + 1) * id.intValue());
			}			
			if(hash != checkHash) {
				reload = true;
				page += from; // reload all
				from = 0;
			}
		}

		TWBranchCriteria criteria = new TWBranchCriteria();
		TWProjectCriteria projectCriteria = criteria.createTWProjectCriteria();
		projectCriteria.projectId.eq(projectId);		
		criteria.Delete.eq(false);
		criteria.BranchName.order(true);
		criteria.setFirstResult(from);
		criteria.setMaxResults(page);		
		TWBranch[] branches = criteria.listTWBranch();
		
		// When continuing, the hash extends the client's value with positions from + 1 onward.
		// Fetching id 4 after 5 and 9 yields 23 + 3*4 = 35, the same value as hashing all three at
		// once. After a reload the hash starts again from zero at position 1.
		int h = reload ? 0 : hash;
		int idxList = reload ? 0 : from; 		
		AdBranchDTO[] branchesDTO = new AdBranchDTO[branches.length];
		for(int i = 0; i < branches.length; i++) {
			branchesDTO[i] = toBranchDTO(branches[i]);
			h += ((idxList + i + 1) * branches[i].getId());
		}		
		AdFetchDTO<AdBranchDTO> result = new AdFetchDTO<>();
		result.setReloaded(reload);
		result.setHash(h);
		result.setList(branchesDTO);
		return result;
	}
	
	/**
	 * Returns the tree of projects that this project references, directly or through other
	 * projects. The id may be a numeric project id or a twId, as loadProject accepts either.
	 */
	@GET
	@Path("/{projectId}/references")
	@Produces(MediaType.APPLICATION_JSON)
	public AdProjectReference listReferences(@PathParam("projectId") String projectId) throws PersistentException {		
		checkLogin(servletRequest, false);
	    checkTeamworkManageProject(servletRequest);
		
		return buildProjectReference(projectId, new HashSet<Integer>());
	}
	
	/**
	 * Walks references depth first and shares one visited set across the whole walk. A project
	 * reached a second time, through a cycle or through two paths, still gets its id and name but
	 * its references stay unset, which ends the recursion. Example: if A references B and B
	 * references A, the result is A containing B containing A, and the inner A has no references
	 * array.
	 */
	private AdProjectReference buildProjectReference(String projectId, HashSet<Integer> added) throws PersistentException {
		AdProjectReference reference = new AdProjectReference();
		
		TWProject project = loadProject(projectId);
		reference.setId(project.getProjectId());
		reference.setName(ProjectNameFormatter.format(project));
		
		// stop at projects already visited to avoid endless recursion
		boolean hasRecursive = added.contains(project.getId());
		added.add(project.getId());
		if(!hasRecursive) {
			List<AdProjectReference> listRef = new ArrayList<>();
			TWReferencedProject[] referenced = project.referencedProjects.toArray();
			
			for(TWReferencedProject reference0: referenced) {
				// Each reference is resolved through loadProject from its stored twId, so the
				// integer parse is tried first.
				listRef.add(buildProjectReference(reference0.getTwId(), added));
			}
			reference.setReferences(listRef.toArray(new AdProjectReference[listRef.size()]));
		}		
		return reference;
	}

	/**
	 * Builds the branch page in one response: the summary row, the branch detail with its members,
	 * and the trunk project's member list. The branch must be undeleted and belong to the given
	 * project, otherwise the request fails with 404. The trunk members come from a full
	 * toProjectDetailDTO call, so its permission probe and size query also run.
	 */
	@GET
	@Path("/{projectId}/branches/{branchId}")
	@Produces(MediaType.APPLICATION_JSON)
	public AdBranchContextDTO getBranchContext(@PathParam("projectId") int projectId, @PathParam("branchId") String branchId) throws PersistentException {		
		checkLogin(servletRequest, false);
	    TWBranch branch = getBranchInternal(projectId, branchId);
	    if(branch == null) {
	    	throw new NotFoundException("TWBranch #" + projectId + ", " + branchId);
	    }
	    
	    AdBranchContextDTO branchContext = new AdBranchContextDTO();
	    AdBranchDTO basicInfo = toBranchDTO(branch);	    
	    branchContext.setBasicInfo(basicInfo);
	    
	    AdBranchDetailDTO detailInfo = toBranchDetailDTO(branch);
	    branchContext.setDetail(detailInfo);
	    
	    AdProjectDetailDTO projectDetail = toProjectDetailDTO(branch.gettWProject());
		branchContext.setTrunkMembers(projectDetail.getProjectMembers());		
	    
	    return branchContext;
	}
	
	/**
	 * Returns the user-info ids (not VPUser ids) of the project's active direct members and the
	 * ids of its active groups. Both are restricted to the authentication realm the server
	 * currently runs in.
	 */
	@GET
	@Path("/{projectId}/membersAndGroups")
	@Produces(MediaType.APPLICATION_JSON)
	public AdMembersAndGroupsDTO getProjectMembersAndGroups(@PathParam("projectId") int projectId) throws PersistentException {		
		checkLogin(servletRequest, false);

		Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
		// && binds tighter than ||, so LDAP mode is on when the setup flag is true or
		// LdapEnabledCheck reports it enabled. A null flag counts as false.
		boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
		
		// User	(Active user)	
		TWProjectCriteria pcriteria = new TWProjectCriteria();
		pcriteria.projectId.eq(projectId);
		VPUser_TWProjectCriteria ucriteria = pcriteria.createVPUser_TWProjectCriteria();
		VPUserCriteria vucriteria = ucriteria.createVPUserCriteria();
		vucriteria.TwActive.eq(true);		
		vucriteria.SystemUser.eq(false);
		vucriteria.AccessTeamwork.eq(true);
		vucriteria.PmViewer.eq(false);
		// In LDAP mode only LDAP-authenticated users are kept. Otherwise only users without an
		// LDAP DN are kept, and SamlLoginHandler narrows them further to the active identity
		// provider.
		if(ldapEnv) {
			vucriteria.LdapAuthentication.eq(ldapEnv);
		}else {	
			vucriteria.LdapDN.isNull();
			SamlLoginHandler.restrictToActiveIdp(vucriteria);
		}
		vucriteria.createAlias("info", "info");
		// The alias on info makes the projection return user-info ids, which are the keys
		// applyProjectParameters later matches members by.
		vucriteria.setProjection(Projections.property("info.userInfoId"));
		
		List<Number> list = vucriteria.list();
		int[] members = new int[list.size()];
		for(int i = 0; i < members.length; i++) {
			members[i] = list.get(i).intValue();
		}
		
		// Groups
		TWProjectCriteria pcriteria1 = new TWProjectCriteria();
		pcriteria1.projectId.eq(projectId);
		VPUserGroup_TWProjectCriteria ucriteria1 = pcriteria1.createVPUserGroup_TWProjectCriteria();
		VPUserGroupCriteria ugcriteria = ucriteria1.createVPUserGroupCriteria();
		ugcriteria.Active.eq(true);
		if(ldapEnv) {
			ugcriteria.ldap.eq(true);
		}else {
			// Outside LDAP mode, groups whose ldap column is null count as non-LDAP groups.
			ugcriteria.add(Restrictions.or(
					Restrictions.eq("ldap", false),
					Restrictions.isNull("ldap")
				));
		}
		// Distinct keeps each group id once even if several participation rows join to it.
		ugcriteria.setProjection(Projections.distinct(Projections.property("Id")));

		List<Number> listGroup = ugcriteria.list();
		int[] groups = new int[listGroup.size()];
		for(int i = 0; i < groups.length; i++) {
			groups[i] = listGroup.get(i).intValue();
		}
		
		AdMembersAndGroupsDTO members_groups = new AdMembersAndGroupsDTO();
		members_groups.setMembers(members);
		members_groups.setGroups(groups);
		
		return members_groups;	
    }
	
	
	/**
	 * Adds one user, or one group when group is true, to the project with update rights. The
	 * request body is the bare id. The participation is also copied onto every branch not marked
	 * deleted. The method returns the recomputed member count for a group addition and null for a
	 * user addition.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{projectId}/members")
	public Integer addProjectMember(@PathParam("projectId") int projectId, int memberId, @QueryParam("group") Boolean group) throws PersistentException {
		checkLogin(servletRequest, false);

		PersistentTransaction transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			if (project == null) {
				throw new NotFoundException("TWProject #" + projectId);
			}
			
			// The permission is checked against the loaded project, so an unknown id answers 404
			// before any permission failure.
			checkTeamworkUpdateProject(servletRequest, project);

			Integer memberCount = null;
			if (group != null && group) {
				VPUserGroup userGroup = VPUserGroupDAO.loadVPUserGroupByORMID(memberId);
				if (userGroup == null) {
					throw new NotFoundException("VPUserGroup #" + memberId);
				}

				VPUserGroup_TWProject participation = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
				participation.setvPUserGroup(userGroup);
				participation.setUpdateProject(true);
				project.vPUserGroup_TWProject.add(participation);

				for (TWBranch branch : project.tWBranch.toArray()) {
					if (!branch.getDelete()) {
						VPUserGroup_TWProject branchParticipation = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
						branchParticipation.setvPUserGroup(userGroup);
						branchParticipation.setUpdateProject(true);
						branch.vPUserGroup_TWProjects.add(branchParticipation);
					}
				}
				// Every member of the added group gets the current time as the modifiedAt of its
				// info, and that info is saved, just as the single user is in the other branch.
				for (VPUser user : userGroup.users.toArray()) {
					user.getInfo().setModifiedAt(System.currentTimeMillis());
					VPUserInfoDAO.save(user.getInfo());
				}
			} else {
				VPUser user = MemberResource.findUserById(memberId);
				if (user == null) {
					throw new NotFoundException("VPUser #" + memberId);
				}
				
				VPUser_TWProject participation = VPUser_TWProjectDAO.createVPUser_TWProject();
				participation.setvPUser(user);
				participation.setUpdateProject(true);
				project.vPUser_TWProject.add(participation);

				for (TWBranch branch : project.tWBranch.toArray()) {
					if (!branch.getDelete()) {
						VPUser_TWProject branchParticipation = VPUser_TWProjectDAO.createVPUser_TWProject();
						branchParticipation.setvPUser(user);
						branchParticipation.setUpdateProject(true);
						branch.vPUser_TWProjects.add(branchParticipation);
					}
				}
				user.getInfo().setModifiedAt(System.currentTimeMillis());
				VPUserInfoDAO.save(user.getInfo());
			}
			
			if (!TWProjectDAO.save(project)) {
				throw new InternalServerErrorException("Save TWProject #" + projectId + " failed");
			}
			if (group != null && group) {
				// The count is taken before commit from the in-session project, so the members of
				// the newly added group are already included.
				memberCount = toProjectDTO(project, false).getMembers();
			} 
			transaction.commit();
			// Scrum and session listeners are notified only after the commit succeeds, so they
			// never see uncommitted membership.
			if(project.getScrum()) {
				ScClientController.instance().projectMemberChanged(projectId);
			}
			ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);			
			return memberCount;		
		} finally {
			// Anything thrown before commit leaves the transaction open. The status check lets the
			// finally block roll back only in that case.
			if (transaction.getStatus().canRollback()) {
				transaction.rollback();
			}
		}
	}
	
	/**
	 * Returns the full detail for a project addressed by numeric id or twId.
	 */
	@GET
	@Path("/{projectId}")
	@Produces(MediaType.APPLICATION_JSON)
	public AdProjectDetailDTO selectProject(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") String projectId) throws PersistentException {		
		checkLogin(httpServletRequest, false);
		return toProjectDetailDTO(loadProject(projectId));
	}
	
	/**
	 * Text that Integer.parseInt accepts, such as "42", is looked up as the numeric projectId.
	 * Anything else, such as a twId or " 42" with a space, falls back to a lookup by twId. Callers
	 * test the result for null.
	 */
	private TWProject loadProject(String projectId) throws PersistentException {
		TWProject project;
	    try {
	    	project = TWProjectDAO.loadByProjectId(Integer.parseInt(projectId));
	    }catch(NumberFormatException e) {
	    	project = TWProjectDAO.loadByTwId(projectId);
	    }
	    
	    return project;
	}
	
	/**
	 * Assembles the detail view. It holds the base DTO, the folder path, the filtered members and
	 * watchers, whether the caller may delete, the latest revision and, on cloud or embedded
	 * servers, the summed disk usage of undeleted branches.
	 */
	private AdProjectDetailDTO toProjectDetailDTO(TWProject project) throws PersistentException{
		AdProjectDetailDTO projectDetail = new AdProjectDetailDTO();
		projectDetail.setBaseInfo(toProjectDTO(project, false));
		
		projectDetail.setRelativeProjectDirectory(project.getProjectDir());
		if(project.getProjectFolder() != null) {
			projectDetail.setLocation(folderPath(project.getProjectFolder()));
		}
		
		// Project Member 			
		Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
		boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
		SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
		
		List<AdProjectMemberDTO> list = new ArrayList<AdProjectMemberDTO>();
		// A direct member is listed only when all of these hold: its LDAP flag matches the server
		// mode, it matches the active identity provider, it is not a system user, it is active
		// both as a user and in its info, it may access teamwork, and it is not a PM viewer. Group
		// participations below are listed without any filter.
		for(VPUser_TWProject user : project.vPUser_TWProject.toArray()) {			
			// Checking user in ldap/non-ldap env
			if(ldapEnv == (user.getvPUser().getLdapAuthentication() != null && user.getvPUser().getLdapAuthentication()) &&
			   loginHandler.matchesUserIdp(user.getvPUser()) &&
			   !user.getvPUser().getSystemUser() && user.getvPUser().getTwActive() && 
			   user.getvPUser().getInfo().getActive() && user.getvPUser().getAccessTeamwork()) {
				if(!user.getvPUser().getPmViewer()) {	
					list.add(toUserMemberDTO(user));
				}
			}			
		}
		for(VPUserGroup_TWProject group : project.vPUserGroup_TWProject.toArray()) {
			list.add(toGroupMemberDTO(group));
		}		
		projectDetail.setProjectMembers(list.toArray(new AdProjectMemberDTO[list.size()]));
		
		// Project Watcher
		List<AdProjectWatcherDTO> w_list = new ArrayList<AdProjectWatcherDTO>();
		// Watchers that have a user pass the same filter as members. Watchers without a user are
		// group watchers and are always listed.
		for(TWProjectWatcher watcher : project.projectWatchers.toArray()) {
			VPUser watcherUser = watcher.getUser();
			if(watcherUser != null) {
				if(ldapEnv == (watcherUser.getLdapAuthentication() != null && watcherUser.getLdapAuthentication()) &&
				   loginHandler.matchesUserIdp(watcherUser) &&
				   !watcherUser.getSystemUser() && watcherUser.getTwActive() && watcherUser.getInfo().getActive() &&
				   watcherUser.getAccessTeamwork()) {
					if(!watcherUser.getPmViewer()) {
						w_list.add(toWatcherDTO(watcher));
					}
				}
			}else {
				w_list.add(toWatcherDTO(watcher));
			}
		}
		
		projectDetail.setProjectWatchers(w_list.toArray(new AdProjectWatcherDTO[w_list.size()]));
		projectDetail.setBulkShare(project.getPublisherBulkShare());

		// Set as false in case no permission		
		boolean deletePermission = true;
		// Delete permission is probed by calling checkTeamwork and treating any throwable as "not
		// allowed", so the flag reflects the caller of this request.
		try {
			checkTeamwork(servletRequest, "Delete project");
		} catch (Throwable throwable) {
			deletePermission = false;
		}
		projectDetail.setDeletePermission(deletePermission);
		projectDetail.setLatestRev(project.getVersion());
		long totalSize = 0;
		if(InstanceConfig.isCloudOrEmbedded()) {
			TWBranchCriteria branchCriteria = new TWBranchCriteria();
			branchCriteria.tWProjectId.eq(project.getId());
			branchCriteria.Delete.eq(false);
			branchCriteria.setProjection(Projections.projectionList()
					.add(Projections.sum("projectDiskUsage")) // col 0
					.add(Projections.sum("fileDiskUsage")) // col 1
					.add(Projections.sum("selritiaDiskUsage"))); // col 2 
			// SUM returns null for a column when no undeleted branch exists, and null counts as 0.
			// Example: sums of 100, null and 20 give 120. Unlike toProjectDTO, this total leaves
			// out the project's own usage.
			Object[] cols = (Object[])branchCriteria.uniqueResult();
			for (Object col: cols) {
				long size = col != null ? ((Number)col).longValue() : 0L;
				totalSize += size;
			}
		}
		projectDetail.setAllBranchesSize(totalSize);
		
		return projectDetail;
	}
	
	
	/**
	 * Builds the path by walking up the parents and prefixing each name. For B inside A, B gives
	 * "/" and then "/B". A then gives "//B", and inserting "A" at index 1 makes "/A/B". A
	 * top-level folder gives "/Name".
	 */
	private String folderPath(TWProjectFolder folder) {
		StringBuilder path = new StringBuilder();
		TWProjectFolder current = folder;
		while(current != null) {
			path.insert(0, "/"); // add prefix
			path.insert(1, current.getName());
			current = current.getParent();
		}	
		return path.toString();
	}
	
	// Set member
	private AdProjectMemberDTO toUserMemberDTO(VPUser_TWProject user) {
		AdProjectMemberDTO member = new AdProjectMemberDTO();		
		member.setId(user.getvPUser().getInfo().getUserInfoId());		
		member.setName(user.getvPUser().getInfo().getName());
		String email = user.getvPUser().getInfo().getEmail();
		member.setEmail(email);		
		member.setGroup(false);
		try {
			// Counts the user infos that carry the same name. Two users named "Sam" give 2, which
			// turns the email on by default. If the count fails, it is only logged and the flag
			// keeps the DTO's default.
			VPUserInfoCriteria criteria = new VPUserInfoCriteria();
			criteria.name.eq(user.getvPUser().getInfo().getName());
			criteria.setProjection(Projections.rowCount());
			int mailUser = ((Number) criteria.uniqueResult()).intValue();			
			member.setDefaultShowEmail(mailUser > 1 ? true : false);		
		}catch(Throwable t) {
			Log2.warn(t);
		}		
		member.setCommit(user.getUpdateProject());		
		member.setUserClientPermission(new AdClientPermission());
		member.setProjectUserClientPermission(new AdClientPermission());
		MemberResource.applyUserPermission(user.getvPUser(), member.getUserClientPermission());
		MemberResource.applyProjectPermission(user, member.getProjectUserClientPermission());
		return member;
	}
	// Set Group member
	private AdProjectMemberDTO toGroupMemberDTO(VPUserGroup_TWProject group) {
		AdProjectMemberDTO member = new AdProjectMemberDTO();
		member.setId(group.getvPUserGroup().getId());
		member.setName(group.getvPUserGroup().getName());
		member.setMemberCount(group.getvPUserGroup().users.size());
		String email = null;
		member.setEmail(email);		
		member.setGroup(true);
		member.setDefaultShowEmail(false);		
		member.setCommit(group.getUpdateProject());
		return member;
	}
	
	/**
	 * A watcher has either a user or a group. When getUser is null, the group branch expects
	 * getUserGroup to be set.
	 */
	private AdProjectWatcherDTO toWatcherDTO(TWProjectWatcher watcher) {
		AdProjectWatcherDTO member = new AdProjectWatcherDTO();
		VPUser user = watcher.getUser();
		if(user != null) {
			member.setId(user.getInfo().getUserInfoId());
			member.setName(user.getInfo().getName());
			String email = user.getInfo().getEmail();
			member.setEmail(email);		
			member.setGroup(false);		
			// Show e-mail by default when the name is shared by several users
			try {
				VPUserInfoCriteria criteria = new VPUserInfoCriteria();
				criteria.name.eq(user.getInfo().getName());
				criteria.setProjection(Projections.rowCount());
				int mailUser = ((Number) criteria.uniqueResult()).intValue();			
				member.setDefaultShowEmail(mailUser > 1 ? true : false);		
			}catch(Throwable t) {
				Log2.warn(t);
			}		
			
		}else {
			VPUserGroup group = watcher.getUserGroup();
			member.setId(group.getId());
			member.setName(group.getName());
			member.setMemberCount(group.users.size());
			String email = null;
			member.setEmail(email);		
			member.setGroup(true);
			member.setDefaultShowEmail(false);
		}
		member.setInterest(watcher.getInterest());
		return member;
	}
	
	/**
	 * Builds the list row for a project. With allSize false, the branch aggregate is skipped,
	 * which detail views and freshly created projects use.
	 */
	private AdProjectDTO toProjectDTO(TWProject project, boolean allSize) throws PersistentException {
		AdProjectDTO projectDTO = new AdProjectDTO();
		projectDTO.setName(ProjectNameFormatter.format(project));
		Integer projectFolderId = null;
		if(project.getProjectFolder() != null) {
			projectFolderId = project.getProjectFolder().getId();
		}
		projectDTO.setFolderId(projectFolderId);
		projectDTO.setSelritia(project.getPublisher());
		projectDTO.setTwId(project.getTwId());
		projectDTO.setTasifier(project.getTasifier());
		projectDTO.setUeXceler(project.getUeXceler());
		projectDTO.setScrum(project.getScrum());
		projectDTO.setProjectId(project.getProjectId());
		projectDTO.setRevisions(project.getVersion());
		
		if(InstanceConfig.isCloudOrEmbedded()) {	
			// The project's own size adds six usage columns. Example: 100 + 20 + 5 + 0 + 0 + 1 =
			// 126. With allSize, the three summed branch columns are added, each null counting as
			// 0.
			long projectSize =  project.getProjectDiskUsage() + 
								project.getFileDiskUsage() + 
								project.getSelritiaDiskUsage() +
								project.getUeXcelerDiskUsage() +
								project.getTasifierDiskUsage() +
								project.getFormsDiskUsage();
			if(allSize) {
				// aggregate branch used sizes
				TWBranchCriteria branchCriteria = new TWBranchCriteria();
				branchCriteria.Delete.eq(false);
				branchCriteria.tWProjectId.eq(project.getId());
				branchCriteria.setProjection(Projections.projectionList()
						.add(Projections.sum("projectDiskUsage")) // col 0
						.add(Projections.sum("fileDiskUsage")) // col 1
						.add(Projections.sum("selritiaDiskUsage"))); // col 2 
				Object[] cols = (Object[])branchCriteria.uniqueResult();
				for (Object col: cols) {
					long size = col != null ? ((Number)col).longValue() : 0L;
					projectSize += size;
				}
			}			
			projectDTO.setSize(projectSize);
		}
		
		// The current login's info id decides projectAdmin, which is set when that user is a
		// qualifying direct member with manageMember true.
		int LoginUserInfoId = LoginSessionHelper.getUserInfoId(servletRequest.getSession());

		// Members are counted as a set of VPUser ids, so a user who is both a direct member and in
		// a group counts once. Example: direct user 3 plus a group holding users 3 and 8 gives 2.
		Set<Integer> members = new HashSet<Integer>();
		
		// Project Member 
		Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
		boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
		SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
		
		for(VPUser_TWProject user : project.vPUser_TWProject.toArray()) {
			// Checking user in ldap/non-ldap env
			if(ldapEnv == (user.getvPUser().getLdapAuthentication() != null && user.getvPUser().getLdapAuthentication()) &&
			   loginHandler.matchesUserIdp(user.getvPUser()) &&
			   !user.getvPUser().getSystemUser() && user.getvPUser().getTwActive() && 
			   user.getvPUser().getInfo().getActive() && user.getvPUser().getAccessTeamwork()) {
				if(!user.getvPUser().getPmViewer()) {	
					members.add(user.getvPUser().getId());
					if(user.getManageMember() != null && user.getManageMember() && user.getvPUser().getInfo().getUserInfoId() == LoginUserInfoId) {
						projectDTO.setProjectAdmin(true);
					}
				}				
			}			
		}

		// Groups member
		for(VPUserGroup_TWProject group : project.vPUserGroup_TWProject.toArray()) {
			for(VPUser u : group.getvPUserGroup().users.toArray()){
				// Group members pass a lighter filter than direct members. There is no LDAP,
				// identity provider or info-active check, only system user, active, teamwork
				// access and PM viewer.
				if(!u.getSystemUser() && u.getTwActive() && u.getAccessTeamwork()) { // skip inactive users
					if (!u.getPmViewer()) {
						members.add(u.getId());
					}
				}
			}
		}		
		projectDTO.setMembers(members.size());
		
		// The highest revision's CheckInTime becomes lastCommit. With no revision, or a value that
		// is not a Timestamp, lastCommit stays unset.
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWProjectId.eq(project.getId());
		criteria.Revision.order(false);
		criteria.setMaxResults(1);
		criteria.setProjection(Projections.property("CheckInTime")); // Latest commit
		Object value = criteria.uniqueResult();
		if(value instanceof Timestamp) {
			projectDTO.setLastCommit(((Timestamp)value).getTime());
		}		
		return projectDTO;
	}	
	
	/**
	 * Builds the lightweight form used by listActiveProjects, with only name, folder and twId and
	 * no queries.
	 */
	private AdProjectBasicDTO toProjectBasicDTO(TWProject project) {
		AdProjectBasicDTO projectDTO = new AdProjectBasicDTO();
		projectDTO.setName(ProjectNameFormatter.format(project));
		Integer projectFolderId = null;
		if(project.getProjectFolder() != null) {
			projectFolderId = project.getProjectFolder().getId();
		}
		projectDTO.setFolderId(projectFolderId);
		projectDTO.setTwId(project.getTwId());
		return projectDTO;
	}
	
	/**
	 * The Selritia flag and revision count come from the branch, while the Tasifier, UeXceler and
	 * Scrum flags and the projectId come from the trunk project. The size sums only three usage
	 * columns. Direct members are filtered like in toProjectDTO except that the info-active check
	 * is left out. Tag is true when branchType is 1.
	 */
	private AdBranchDTO toBranchDTO(TWBranch branch) throws PersistentException {

		AdBranchDTO branchDTO = new AdBranchDTO();
		branchDTO.setName(branch.getBranchName());		
		branchDTO.setSelritia(branch.getPublisher());
		branchDTO.setTasifier(branch.gettWProject().getTasifier());
		branchDTO.setUeXceler(branch.gettWProject().getUeXceler());
		branchDTO.setScrum(branch.gettWProject().getScrum());
		branchDTO.setProjectId(branch.gettWProject().getProjectId());
		branchDTO.setRevisions(branch.getVersion());
		branchDTO.setTwId(branch.getTwId());
		
		if(InstanceConfig.isCloudOrEmbedded()) {	
			long branchSize =  branch.getProjectDiskUsage() + 
								branch.getFileDiskUsage() + 
								branch.getSelritiaDiskUsage();
			branchDTO.setSize(branchSize);
		}
		
		Set<Integer> members = new HashSet<Integer>();
		
		// Project Member
		Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
		boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
		SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
		
		for(VPUser_TWProject user : branch.vPUser_TWProjects.toArray()) {
			// Checking user in ldap/non-ldap env
			if(ldapEnv == (user.getvPUser().getLdapAuthentication() != null && user.getvPUser().getLdapAuthentication()) &&
			   loginHandler.matchesUserIdp(user.getvPUser()) &&
			   !user.getvPUser().getSystemUser() && user.getvPUser().getTwActive() && 
			   user.getvPUser().getAccessTeamwork()) {
				if (!user.getvPUser().getPmViewer()) {
					members.add(user.getvPUser().getId());						
				}
			}			
		}
		
		// Groups member
		for(VPUserGroup_TWProject group : branch.vPUserGroup_TWProjects.toArray()) {
			for(VPUser u : group.getvPUserGroup().users.toArray()){
				if(!u.getSystemUser() && u.getTwActive() && u.getAccessTeamwork()) { // skip inactive users
					if (!u.getPmViewer()) {
						members.add(u.getId());						
					}
				}
			}
		}				
		branchDTO.setMembers(members.size());
		
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWBranchId.eq(branch.getId());
		criteria.Revision.order(false);
		criteria.setMaxResults(1);
		criteria.setProjection(Projections.property("CheckInTime")); // Latest commit
		Object value = criteria.uniqueResult();
		if(value instanceof Timestamp) {
			branchDTO.setLastCommit(((Timestamp)value).getTime());
		}
		branchDTO.setTag(branch.getBranchType() == 1);
		return branchDTO;		
	}
	
	/**
	 * Deletes the listed projects through ProjectDeleteLock, then removes the listed folders. The
	 * force flag and the full id list are passed to each project deletion.
	 */
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteProjects(AdFolderProjectListDTO list, @QueryParam("force") @DefaultValue("false") Boolean force) {		
		checkLogin(servletRequest, false);
		
		int[] projectIds = list.getProjectIds();
		// The "Delete project" permission is checked only when at least one project id is given.
		if (projectIds.length > 0) {
			checkTeamwork(servletRequest, "Delete project");
		}
		
		try {
			for(int id: projectIds){
				// The int id is turned into text only because loadProject takes a string, which it
				// parses back to the numeric projectId.
				TWProject project = loadProject(id + "");
				ProjectDeleteLock deleteLock = new ProjectDeleteLock();
				deleteLock.deleteProject(project, projectIds, force, servletRequest.getSession());
			}
			
			// delete folders
			int[] folderIds = list.getFolderIds();
			if(folderIds != null && folderIds.length > 0) {
				PersistentTransaction transaction = null;
				try {
					transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
					
					// move all folders in question to a level up in the tree
					TWProjectFolderCriteria folderCriteria = new TWProjectFolderCriteria();
					folderCriteria.parentId.in(folderIds);				
					TWProjectFolder[] folders = folderCriteria.listTWProjectFolder();
					for(TWProjectFolder f: folders) {
						TWProjectFolder pf = f.getParent();
						while(pf != null && containsId(folderIds, pf.getId())) {
							pf = pf.getParent();
						}
						f.setParent(pf);
						TWProjectFolderDAO.save(f);
					}
					
					// move all projects in question to a level up in the tree
					TWProjectCriteria pc = new TWProjectCriteria();
					pc.projectFolderId.in(folderIds);				
					for(TWProject p: pc.listTWProject()) {
						TWProjectFolder pf = p.getProjectFolder();
						while(pf != null && containsId(folderIds, pf.getId())) {
							pf = pf.getParent();
						}
						p.setProjectFolder(pf);
						TWProjectDAO.save(p);
					}
					
					// Folders are deleted only after every child folder and project has been moved
					// off them, so nothing still points at a deleted folder.
					folderCriteria = new TWProjectFolderCriteria();
					folderCriteria.Id.in(folderIds);
					folders = folderCriteria.listTWProjectFolder();
					for(TWProjectFolder f: folders) {
						TWProjectFolderDAO.deleteAndDissociate(f);
					}
					transaction.commit();
				}catch(PersistentException e) {
					if(transaction != null) {
						transaction.rollback();
					}
					throw e;
				}
			}					
		} catch (Throwable t) {
			Log2.error(t);
			throw new BadRequestException(t.getMessage());
		}
	}
	
	/**
	 * Does a linear scan and treats a null array as containing nothing.
	 */
	private static boolean containsId(int[] ids, int id) {
		if(ids != null) {
			for(int i: ids) {
				if(i == id) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes each listed branch of the project through ProjectDeleteLock. If a later id is not
	 * found, the branches earlier in the array are already deleted, and the NotFoundException is
	 * reported as a 400 by the catch below.
	 */
	@DELETE
	@Path("/{projectId}/branches")
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteBranches(@PathParam("projectId") int projectId, String[] branchIds) {		
		checkLogin(servletRequest, false);
		checkTeamwork(servletRequest, "Delete project");
		
		try {
			for(String id: branchIds){
				TWBranch branch = getBranchInternal(projectId, id);
			    if(branch == null) {
			    	throw new NotFoundException("TWBranch #" + projectId + ", " + id);
			    }				
				ProjectDeleteLock deleteLock = new ProjectDeleteLock();
				deleteLock.deleteBranch(branch.getId(), servletRequest.getSession());
			}
		} catch (Throwable t) {
			Log2.error(t);
			throw new BadRequestException(t.getMessage());
		}
	}	
	
	/**
	 * Applies the display name, the Tasifier and UeXceler flags, and the member, group and watcher
	 * lists to a project or branch save context. It then saves. It returns false when the save
	 * fails, and the caller then rolls back.
	 */
	private boolean applyProjectParameters(final SaveContext save, AdaSaveProjectParametersDTO parametersDTO) throws PersistentException, DiskUsageException {
		long projectBytes = 0L;
		
		if (InstanceConfig.isCloudOrEmbedded()) {
			// Each added member or watcher is estimated at 512 bytes. Example: 5 wanted members
			// against 3 existing gives 1024. A shrinking list gives a negative estimate, which is
			// still passed to ensureEnoughSpace unless usage is unlimited.
			long sizeEstimate = 512L * (parametersDTO.getMembers().size() - save.getUserProjects().size());
			if (parametersDTO.getWatchers() != null && save.getWatchers() != null) {
				sizeEstimate += 512L * (parametersDTO.getWatchers().size() - save.getWatchers().size());
			}
			projectBytes = SizeUnits.toKilobytes(sizeEstimate);
			if (!OrganizationManager.isDiskUsageUnlimited()) {
				ensureEnoughSpace(projectBytes);
			}
		}
		
		save.setProjectName(parametersDTO.getDisplayName());
		save.setTasifier(parametersDTO.isTasifier());		
		save.setUeXceler(parametersDTO.isUeXceler());
				
		// Wanted members are user-info ids, matching the key function below and the ids that
		// getProjectMembersAndGroups returns.
		ListSyncHelper.sync(save.getUserProjects().toArray(), parametersDTO.getMembers(), new ListSyncHelper<VPUser_TWProject, Integer>() {
			@Override
			public VPUser_TWProject create(Integer userId) throws PersistentException {
				VPUser user = MemberResource.findUserById(userId);
    			VPUser_TWProject item = null;
    			if (user != null) {
    				item = VPUser_TWProjectDAO.createVPUser_TWProject();
    				item.setvPUser(user);
    				item.setUpdateProject(true);
    				save.getProject().vPUser_TWProject.add(item);
    				save.getUserProjects().add(item);
			
    				for (TWBranch branch0: save.getBranches()) {
    					if (!branch0.getDelete()) {
    						VPUser_TWProject i = VPUser_TWProjectDAO.createVPUser_TWProject();
    						i.setvPUser(user);
    						i.setUpdateProject(true);    				
    						branch0.vPUser_TWProjects.add(i);
    					}
    				}
    				user.getInfo().setModifiedAt(System.currentTimeMillis());
    				VPUserInfoDAO.save(user.getInfo());
    			}
    			
    	        return item;
			}
			
			@Override
			public Integer key(VPUser_TWProject item) { return item.getvPUser().getInfo().getUserInfoId(); }

		});
		
		// Groups are reconciled the same way, keyed by group id. Every user of an added group gets
		// its info modifiedAt refreshed.
		ListSyncHelper.sync(save.getGroupProjects().toArray(), parametersDTO.getGroups(), new ListSyncHelper<VPUserGroup_TWProject, Integer>() {
			@Override
			public VPUserGroup_TWProject create(Integer groupId) throws PersistentException {
				VPUserGroup group = VPUserGroupDAO.loadVPUserGroupByORMID(groupId);
    			VPUserGroup_TWProject item = null;
    			if (group != null) {
    				item = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
    				item.setvPUserGroup(group);
    				item.setUpdateProject(true);
    				save.getProject().vPUserGroup_TWProject.add(item);
    				save.getGroupProjects().add(item);
    				for (TWBranch branch0: save.getBranches()) {
    					if (!branch0.getDelete()) {
    						VPUserGroup_TWProject i = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
    						i.setvPUserGroup(group);
    						i.setUpdateProject(true);    				
    						branch0.vPUserGroup_TWProjects.add(i);
    					}
    				}
			        
    				for (VPUser user: group.users.toArray()) {
    					user.getInfo().setModifiedAt(System.currentTimeMillis());
    					VPUserInfoDAO.save(user.getInfo());
    				}
    			}
    	        return item;
			}
			
			@Override
			public Integer key(VPUserGroup_TWProject item) { return item.getvPUserGroup().getId(); }

		});
		
		// Watchers are reconciled only when both the context and the request supply a list. A
		// missing list leaves watchers untouched.
		if (save.getWatchers() != null && parametersDTO.getWatchers() != null) {
			ListSyncHelper.sync(save.getWatchers().toArray(), parametersDTO.getWatchers(), new ListSyncHelper<TWProjectWatcher, Integer>() {
				@Override
				public TWProjectWatcher create(Integer id) throws PersistentException {
					// The watcher row is created before the user lookup, but it is attached to the
					// project only when the user exists, and new watchers follow all interests.
					TWProjectWatcher watcher = TWProjectWatcherDAO.createTWProjectWatcher();
					VPUser user = MemberResource.findUserById(id);
					if (user != null) {
						watcher.setUser(user);
	    				watcher.setInterest(TWProjectWatcher.All);		        
				        save.getProject().projectWatchers.add(watcher);
				        save.getWatchers().add(watcher);
				        user.getInfo().setModifiedAt(System.currentTimeMillis());
						VPUserInfoDAO.save(user.getInfo());
					}
					return watcher;
				}
				
				@Override
				public Integer key(TWProjectWatcher item) { return item.getUser().getInfo().getUserInfoId(); }
	
			});			
		}
				
		// Disk usage is accumulated only after a successful save and only for a nonzero estimate.
		if (save.save()) {
	        if (projectBytes != 0 && InstanceConfig.isCloudOrEmbedded()) {
	        	save.accumulateDiskUsage(projectBytes);
	        }
	        return true;	        
		}else {
			return false;
		}		
	}

	/**
	 * Turns publishing on or off for a branch and reconciles its viewers. Removed user viewers
	 * lose their shared and broadcast messages. Group viewers are synced to the requested ids.
	 * Persistence errors are logged and swallowed, while DiskUsageException propagates. Nothing
	 * happens unless FeatureFlags.enabled is set.
	 */
	private void updateBranchPublisher(int branchID, boolean publisher, boolean publisherBulkShare, List<Integer> viewerUser,  List<Integer> viewerGroup ) throws DiskUsageException {
		if (!FeatureFlags.enabled){
			return;
		}
    	try {
    		TWBranch saveBranch = TWBranchDAO.loadTWBranchByORMID(branchID);
			if(saveBranch != null) {
				// Refresh is true only when the publisher flag actually changes, and it later
				// triggers an attachment transfer.
				boolean refresh = saveBranch.getPublisher() != publisher;
				saveBranch.setPublisher(publisher);
				saveBranch.setPublisherBulkShare(publisherBulkShare);	
				
				long branchSizeSum = 0L;
				
	    		if (InstanceConfig.isCloudOrEmbedded() && !OrganizationManager.isDiskUsageUnlimited()) {
		    		// Space is checked only when publishing is switched on: 10*1024*1024 =
		    		// 10485760 bytes, passed through SizeUnits.toKilobytes. Any other change
		    		// checks 0.
		    		long projectSizeSum = refresh && publisher ? SizeUnits.toKilobytes(10L * 1024L * 1024L) : 0;
					ensureEnoughSpace(projectSizeSum);
				}
				
				List<Integer> userIds = new ArrayList<Integer>();
				// With publisher off, userIds stays empty, so every current viewer counts as
				// removed.
				if(publisher && viewerUser != null) {
					for (Integer u: viewerUser) {
						userIds.add(u);
					}
				}

				// Viewers are pruned only when both the user and group lists are supplied.
				if(viewerUser != null && viewerGroup != null) {
					AdSelriTiaViewerDTO[] viewers = getBranchSelriTiaViewers(servletRequest, saveBranch.gettWProject().getProjectId(), saveBranch.getTwId());
					List<Integer> deleteUserIds = new ArrayList<Integer>();
					if(viewers != null) {
						boolean needDeleteMsg = false;
						// For each current viewer missing from the wanted ids, its shared-diagram
						// messages and broadcast updates for this branch are deleted. Each one
						// lowers the size estimate by 1024 and 2048 respectively. Example: 2
						// shared messages and 1 broadcast give -4096.
						for(AdSelriTiaViewerDTO user: viewers) {
							if(!userIds.contains(user.getUserId())) {
								needDeleteMsg = true;
								
								// Delete private message
								TWPublishSharedDiagramCriteria msgCriteria = new TWPublishSharedDiagramCriteria();
								TWPublisherViewerCriteria userCriteria = msgCriteria.createSharedToCriteria();
								userCriteria.userId.eq(user.getUserId());
								TWPublishDiagramCriteria diagramCriteria = msgCriteria.createPublishDiagramCriteria();
								diagramCriteria.projectId.eq(saveBranch.getId());
								for(TWPublishSharedDiagram shareMsg: msgCriteria.listTWPublishSharedDiagram()) {
									TWPublishSharedDiagramDAO.deleteAndDissociate(shareMsg);
									if(InstanceConfig.isCloudOrEmbedded()) {
										branchSizeSum -= 1024L;	
									}
								}								
								// Delete broadcast message
								TWPublisherUpdateCriteria broadcastCriteria = new TWPublisherUpdateCriteria();
								broadcastCriteria.userId.eq(user.getUserId());
								broadcastCriteria.projectId.eq(saveBranch.getId());
								broadcastCriteria.twProjectId.eq(saveBranch.getTwId());
								
								for(TWPublisherUpdate localBroadcastModel: broadcastCriteria.listTWPublisherUpdate()) {
									TWPublisherUpdateDAO.deleteAndDissociate(localBroadcastModel);
									if(InstanceConfig.isCloudOrEmbedded()) {
										branchSizeSum -= 2048L;
									}
								}
								deleteUserIds.add(user.getUserId());
							}							
						}
						// Attachment files are deleted once for the branch. Each removed viewer is
						// then notified by user-info id, which the aliased projection maps from
						// the VPUser ids.
						if(needDeleteMsg) {
							AttachmentFiles.deleteFiles(saveBranch);
							
							VPUserCriteria deleteUserCriteria = new VPUserCriteria();
							deleteUserCriteria.Id.in(deleteUserIds.toArray(new Integer[deleteUserIds.size()]));
							deleteUserCriteria.createAlias("info", "info");
							deleteUserCriteria.setProjection(Projections.property("info.userInfoId"));
							for(Object row: deleteUserCriteria.list()) {
								int deleteId = ((Number)row).intValue();
								BackgroundServices.getInstance().notifyUser(deleteId);
							}
						}
					}					
				}
				
				List<Integer> groupIds = new ArrayList<Integer>();
				if(publisher && viewerGroup != null) {
					for (Integer g: viewerGroup) {
						groupIds.add(g);
					}
				}
				
				// Group viewers are reconciled by group id. When publisher is off the list is
				// empty.
				ListSyncHelper.sync(saveBranch.publisherGroupViewers.toArray(), groupIds, new ListSyncHelper<TWPublisherGroupViewer, Integer>() {
					@Override
					public Integer key(TWPublisherGroupViewer item) {
						return item.getUserGroup().getId();
					}

					@Override
					public TWPublisherGroupViewer create(Integer key) throws PersistentException {
						TWPublisherGroupViewer viewer = TWPublisherGroupViewerDAO.createTWPublisherGroupViewer();
						VPUserGroup group = VPUserGroupDAO.loadVPUserGroupByORMID(key);
						viewer.setUserGroup(group);
						saveBranch.publisherGroupViewers.add(viewer);
						return viewer;
					}					
				});				

				// The save joins the caller's open transaction, which commits or rolls back
				// everything together.
				TWBranchDAO.save(saveBranch);					
				
				if (branchSizeSum != 0L && InstanceConfig.isCloudOrEmbedded()){	
					// The negative byte total is converted and accumulated for the branch.
					InstanceConfig.getInstance().getEmbeddedServer().accumulateBranchDiskUsage(saveBranch, SizeUnits.toKilobytes(branchSizeSum), 'm', false);
				}

				if(refresh) {
					AttachmentFiles.transfer(servletRequest.getSession(), null, saveBranch);
				}				
			}
		}catch(PersistentException e) {
			Log2.warn(e);
		}
	}		

	/**
	 * Project counterpart of updateBranchPublisher. It uses the project's viewer list, shared and
	 * broadcast messages keyed by the project's ORM id, and project-level disk accounting. A group
	 * id that cannot be loaded raises a PersistentException, which the catch at the end logs.
	 */
	private void updateProjectPublisher(int projectID, boolean publisher, boolean publisherBulkShare, List<Integer> viewerUser, List<Integer> viewerGroup) throws DiskUsageException {
		if (!FeatureFlags.enabled){
			return;
		}
    	try {
			TWProject saveProject = TWProjectDAO.loadTWProjectByORMID(projectID);
			if(saveProject != null) {
				boolean refresh = saveProject.getPublisher() != publisher;
				saveProject.setPublisher(publisher);
				saveProject.setPublisherBulkShare(publisherBulkShare);
				
				long projectSizeSum = 0L;
						
	    		if (InstanceConfig.isCloudOrEmbedded() && !OrganizationManager.isDiskUsageUnlimited()) {
		    		long projectSize = refresh && publisher ? SizeUnits.toKilobytes(10L * 1024L * 1024L) : 0;
					ensureEnoughSpace(projectSize);
				}
				
				List<Integer> userIds = new ArrayList<Integer>();
				if(publisher && viewerUser != null) {
					for (Integer u : viewerUser) {
						userIds.add(u);
					}
				}

				if(viewerUser != null && viewerGroup != null) {
					// Delete diagram users not selected
					AdSelriTiaViewerDTO[] viewers = getSelriTiaViewers(servletRequest, saveProject.getProjectId() + "");
					List<Integer> deleteUserIds = new ArrayList<Integer>();
					if(viewers != null) {
						boolean needDeleteMsg = false;
						for(AdSelriTiaViewerDTO user: viewers) {
							if(!userIds.contains(user.getUserId())) {
								needDeleteMsg = true;
							
								// Delete private message
								TWPublishSharedDiagramCriteria msgCriteria = new TWPublishSharedDiagramCriteria();
								TWPublisherViewerCriteria userCriteria = msgCriteria.createSharedToCriteria();
								userCriteria.userId.eq(user.getUserId());
								TWPublishDiagramCriteria diagramCriteria = msgCriteria.createPublishDiagramCriteria();
								diagramCriteria.projectId.eq(saveProject.getId());
								for(TWPublishSharedDiagram shareMsg: msgCriteria.listTWPublishSharedDiagram()) {
									TWPublishSharedDiagramDAO.deleteAndDissociate(shareMsg);
									if(InstanceConfig.isCloudOrEmbedded()) {
										projectSizeSum -= 1024L;	
									}
								}

								// Delete broadcast message
								TWPublisherUpdateCriteria broadcastCriteria = new TWPublisherUpdateCriteria();
								broadcastCriteria.userId.eq(user.getUserId());
								broadcastCriteria.projectId.eq(saveProject.getId());
								broadcastCriteria.twProjectId.eq(saveProject.getTwId());
								
								for(TWPublisherUpdate localBroadcastModel: broadcastCriteria.listTWPublisherUpdate()) {
									TWPublisherUpdateDAO.deleteAndDissociate(localBroadcastModel);
									if(InstanceConfig.isCloudOrEmbedded()) {
										projectSizeSum -= 2048L;
									}
								}
								deleteUserIds.add(user.getUserId());
							}							
						}
						if(needDeleteMsg) {
							AttachmentFiles.deleteFiles(saveProject);							
							
							VPUserCriteria deleteUserCriteria = new VPUserCriteria();
							deleteUserCriteria.Id.in(deleteUserIds.toArray(new Integer[deleteUserIds.size()]));
							deleteUserCriteria.createAlias("info", "info");
							deleteUserCriteria.setProjection(Projections.property("info.userInfoId"));
							for(Object row: deleteUserCriteria.list()) {
								int deleteId = ((Number)row).intValue();
								BackgroundServices.getInstance().notifyUser(deleteId);
							}
						}
					}					
				}
				
				List<Integer> groupIds = new ArrayList<Integer>();					
				if(publisher && viewerGroup != null) {
					for (Integer g : viewerGroup) {
						groupIds.add(g);
					}
				}

				ListSyncHelper.sync(saveProject.publisherGroupViewers.toArray(), groupIds, new ListSyncHelper<TWPublisherGroupViewer, Integer>() {
					@Override
					public Integer key(TWPublisherGroupViewer item) {
						return item.getUserGroup().getId();
					}

					@Override
					public TWPublisherGroupViewer create(Integer key) throws PersistentException {
						TWPublisherGroupViewer viewer = TWPublisherGroupViewerDAO.createTWPublisherGroupViewer();
						VPUserGroup group = VPUserGroupDAO.loadVPUserGroupByORMID(key);
						if(group == null) throw new PersistentException("Can't find VPUserGroup #" + key);
						viewer.setUserGroup(group);
						saveProject.publisherGroupViewers.add(viewer);
						return viewer;
					}					
				});

				
				TWProjectDAO.save(saveProject);
						
				if (projectSizeSum != 0L && InstanceConfig.isCloudOrEmbedded()){	
					InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(saveProject, SizeUnits.toKilobytes(projectSizeSum), 'm', true);
				}
				
				if(refresh) {
					AttachmentFiles.transfer(servletRequest.getSession(), saveProject, null);
				}	
	    	}					
		}catch(PersistentException e) {
			Log2.warn(e);
		}
	}

	/**
	 * Saves the project settings page. The publisher settings come first, then members, groups,
	 * watchers and flags, all in one transaction. Follow-up effects run only after commit.
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{projectId}/features")
	public void saveProject(@PathParam("projectId") String projectId, AdaSaveProjectParametersDTO parametersDTO) {
		checkLogin(servletRequest, false);
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWProject project = loadProject(projectId);
			if (project == null) {
				throw new NotFoundException("TWProject #" + projectId);
			}
			
			checkTeamworkUpdateProject(servletRequest, project);
			
			// The old flags are captured before any change, so the post-commit steps can tell
			// which features were switched on or off.
			boolean tasifier = project.getTasifier();
			boolean uexceler = project.getUeXceler();
			boolean scrum = project.getScrum();

			ProjectSaveContext projectSave = new ProjectSaveContext(project);
			updateProjectPublisher(projectSave.getId(), parametersDTO.isSelriTia(), parametersDTO.isBulkShare(), parametersDTO.getViewerUsers(), parametersDTO.getViewerGroups());
			
			if(applyProjectParameters(projectSave, parametersDTO)) {
				// Commit happens only when the save succeeds. A false save rolls back everything,
				// including the publisher changes made above.
				transaction.commit();
				
				// The data is already committed here, so failures in the follow-up calls are only
				// logged and do not roll back or fail the request.
				try {
					// Turning Tasifier off deletes the project's milestone criteria, and turning
					// it on starts TasifierSync with the current time. Any Tasifier change is also
					// announced through ProjectUpdateNotifier.
					if (tasifier && !parametersDTO.isTasifier()) {
						MilestoneCriteriaFactory factory = new MilestoneCriteriaFactory(project.getProjectId(), null);
						factory.deleteFor(project.getName());
					}else if (!tasifier && parametersDTO.isTasifier()) {
						TasifierSync.enable(project.getProjectId(), project.getOrgId(), System.currentTimeMillis());						
					}
					if (uexceler && !parametersDTO.isUeXceler()){
						UeXcelerProjectHook.disable(project, LoginSessionHelper.getUserInfoId(servletRequest.getSession()));
						com.vp.vpserver.server.uexceler.rest.ProjectResource.projectCreated(project.getTwId());
					}
					if (tasifier != parametersDTO.isTasifier()) {
						ProjectUpdateNotifier.getInstance().notifyUpdated(project.getTwId());
					}
					
					// UeXceler is synced and the Scrum project list reloaded in two cases:
					// UeXceler is turned on for a project that had neither UeXceler nor Scrum, or
					// a Scrum project is saved with UeXceler off.
					if(!uexceler && !scrum && parametersDTO.isUeXceler()) {
						UeXcelerSync.sync(project);
			    		ScClientController.instance().projectsUpdated(null); // Reload project list
					}else if(scrum && !parametersDTO.isUeXceler()) {
						UeXcelerSync.sync(project);
			    		ScClientController.instance().projectsUpdated(null); // Reload project list
					}
					ProjectSessionRegistry.getInstance().notifyProjectModified(project.getProjectId());
				}catch(Exception e) {					
					Log2.error(e);
				}								
			}else{
				transaction.rollback();
			}
		} catch (Throwable t) {
			Log2.error(t);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.warn(e);
				}
			}
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}
	}
	
	/**
	 * Branch counterpart of saveProject. It applies publisher settings and member lists to an
	 * undeleted branch under the trunk project's update permission and has no follow-up effects.
	 */
	@PUT
	@Path("/{projectId}/branches/{branchId}/features")
	@Produces(MediaType.APPLICATION_JSON)
	public void saveBranch(@PathParam("projectId") int projectId, @PathParam("branchId") String branchId, AdaSaveProjectParametersDTO parametersDTO) {
		checkLogin(servletRequest, false);
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWBranch branch = getBranchInternal(projectId, branchId);
			if (branch == null) {
				throw new NotFoundException("TWBranch #" + projectId + ", " + branchId);
			}
			
			checkTeamworkUpdateProject(servletRequest, branch.gettWProject());
			
			BranchSaveContext branchSave = new BranchSaveContext(branch);

			updateBranchPublisher(branch.getId(), parametersDTO.isSelriTia(), parametersDTO.isBulkShare(), parametersDTO.getViewerUsers(), parametersDTO.getViewerGroups());
			
			if(applyProjectParameters(branchSave, parametersDTO)) {				
				transaction.commit();
			}else{
				transaction.rollback();
			}
		} catch (Throwable t) {
			Log2.error(t);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.warn(e);
				}
			}
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}
	}
	
	/**
	 * Creates a project through DiagramLookup and returns its DTO reloaded from the database.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public AdProjectDTO createProject(AdCreateProjectDTO c) throws PersistentException {
		checkLogin(servletRequest, false);
		
		// The name is trimmed before any check, so " Demo " collides with an existing "Demo". The
		// duplicate test matches either Name or DisplayName exactly.
		c.setProjectName(c.getProjectName().trim());
		
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.add(Restrictions.or(
				Restrictions.eq("Name", c.getProjectName()),
				Restrictions.eq("DisplayName", c.getProjectName())
				));
		criteria.setProjection(Projections.rowCount());
		if(((Number) criteria.uniqueResult()).intValue() > 0) {
			throw new BadRequestException("Duplicated project name.");
		}
		
		int[] members = c.getProjectMemberIds();
		int[] groups = c.getProjectGroupIds();
		// At least one member or group is required. An absent array counts as empty.
		if((members == null || members.length == 0) && 
		   (groups == null || groups.length == 0)) {
			throw new BadRequestException("Missing project members/groups.");
		}
		
		// The duplicate and missing-member errors are reported before the permission check and the
		// delete-in-progress check.
		checkTeamwork(servletRequest, "Create project");
		
		if(ProjectDeleteLock.isDeleteInProgress()) {
			throw new BadRequestException("Delete project in progress, please try again later.");
		}		
		
		// Validate name
		if (!NameValidator.isValidName(c.getProjectName(), true)) {
			// Example: a name containing "/" and ":" gives "The project name contains invalid
			// characters - / :". When no offending characters are returned, the whole name is
			// quoted instead.
			char[] invalidChars = NameValidator.getInvalidChars(c.getProjectName(), true);
			String message;
			if (invalidChars == null) {
				message = "Invalid project name - " + c.getProjectName();
			} else if (invalidChars.length == 1) {
				message = "The project name contains invalid character - " + invalidChars[0];
			} else {
				message = "The project name contains invalid characters -";
				for (char ch : invalidChars) {
					message += " " + ch;
				}
			}
			throw new BadRequestException(message);				
		}
				
		// Try creating a new project
		long projectSizeSum = 0;
		if(InstanceConfig.isCloudOrEmbedded()) {
			// With 3 members the estimate is 9216 + 3*512 + 293888 = 304640 bytes, converted with
			// SizeUnits.toKilobytes before the space check.
			projectSizeSum =SizeUnits.toKilobytes(9216L + 512L * (members == null ? 0 : members.length) + 293888L);			
			if(!OrganizationManager.isDiskUsageUnlimited()) {
				ensureEnoughSpace(projectSizeSum);			
			}
		}		
		
		ProjectSaveRequest save = new ProjectSaveRequest();
		save.setProjectName(c.getProjectName());
		save.setFolderId(c.getFolderId());
		save.setTasifier(c.getTasifier());
		save.setUeXceler(c.getUeXceler());
		save.setSelriTia(c.getSelriTia());
		// The generated twId is the only handle used afterwards to reload the new project.
		save.setTwId(IdGenerator.generate());
		save.setDisplayName(c.getProjectName());
		List<ProjectMember> pm = new ArrayList<ProjectMember>();
		List<GroupMemberRequest> gm = new ArrayList<GroupMemberRequest>();

		// Every listed user and group is granted both "Read project" and "Update project".
		if(members != null) {
			for (int i = 0; i < members.length; i++) {
				PermissionEntry[] pems = new PermissionEntry[2];
				pems[0] = new PermissionEntry("Read project");
				pems[1] = new PermissionEntry("Update project");
				
				VPUser user = MemberResource.findUserById(members[i]);
				UserInfo userInfo = new UserInfo();
				userInfo.setTwId(user.getTwId());
				userInfo.setEmail(user.getInfo().getEmail());
				userInfo.setName(user.getInfo().getName());
				userInfo.setInviteCode(user.getInviteCode());
				userInfo.setAcceptInviteAt(user.getAcceptInviteAt() == null ? null : user.getAcceptInviteAt().getTime());
				
				ProjectMember m = new ProjectMember(userInfo);
				m.setPermissions(pems);
				m.setPermission("Read project", true);
				m.setPermission("Update project", true);
				m.setTwId(user.getTwId());
				pm.add(m);
			}
		}

		if(groups != null) {
			for (int i = 0; i < groups.length; i++) {
				PermissionEntry[] pems = new PermissionEntry[2];
				pems[0] = new PermissionEntry("Read project");
				pems[1] = new PermissionEntry("Update project");
				
				VPUserGroup record = VPUserGroupDAO.loadVPUserGroupByORMID(groups[i]);
				GroupInfo groupInfo = new GroupInfo();
				groupInfo.setTwId(record.getTwId());
				groupInfo.setName(record.getName());
				GroupMemberRequest m = new GroupMemberRequest(groupInfo);
				m.setPermissions(pems);
				m.setPermission("Read project", true);
				m.setPermission("Update project", true);
				gm.add(m);
			}
		}
		save.setMembers(pm.toArray(new ProjectMember[pm.size()]));
		save.setGroups(gm.toArray(new GroupMemberRequest[gm.size()]));

		// A null result or one marked unsuccessful becomes a 400, carrying the server's message
		// when there is one.
		SaveResult result = DiagramLookup.getInstance().saveProject(SessionUtil.getUserSession(servletRequest.getSession()), save);
		if (result == null) {
			throw new BadRequestException("Save project failed");
		}

		if (!result.isSuccess()) {
			throw new BadRequestException(result.getMessage());
		}

		TWProject saveProject = TWProjectDAO.loadByTwId(save.getTwId());
		AdProjectDTO dto = toProjectDTO(saveProject, false);
		return dto;
	}	
	
	/**
	 * Pages through a project's revisions from DiagramLookup, starting at offset from.
	 */
	@GET
	@Path("/{projectId}/revisions")
	@Produces(MediaType.APPLICATION_JSON)
	public AdFetchDTO<AdProjectRevDTO> getRevisions(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") String projectId, @QueryParam("from") int from, @QueryParam("hash") int hash) throws PersistentException {		
		checkLogin(servletRequest, false);
		
		try {
			TWProject project = loadProject(projectId);
			if (project == null) {
				throw new NotFoundException("TWProject #" + projectId);
			}
			
			boolean reloaded = false;
			int pageSize = revisionPageSize;// use max = 50
			
			// On a later page, the client's hash is compared with the revision number at offset 0
			// of a one-entry listing. A difference reloads everything from offset 0 with page 50 +
			// from.
			if(from > 0 && hash > 0) {								
				// Check last revisions for partial reload
				
				RevisionListResult result = DiagramLookup.getInstance().listRevisions(SessionUtil.getUserSession(httpServletRequest.getSession()), project.getTwId(), 0, 1);
				if(result != null) {
					RevisionEntry[] revs = result.getRevisions();
					if(revs != null && revs.length > 0) {
						if(revs[0].getRevision() != hash) {
							reloaded = true;						
							pageSize += from;	
							from = 0;
						}
					}					
				}
			}			
						
			RevisionListResult revisions = DiagramLookup.getInstance().listRevisions(SessionUtil.getUserSession(httpServletRequest.getSession()), project.getTwId(), from, pageSize);				
			
			if(revisions != null) {
				RevisionEntry[] entries = revisions.getRevisions();									
				
				if(entries != null) {
					// On a first call, where hash is 0, or after a reload, the returned hash
					// becomes the revision of the last entry in this page. A continuing call
					// echoes the client's hash.
					int revision = reloaded ? 0 : hash;
					int count = entries.length;
					
					// Use the last listed revision as hash
					if((reloaded || hash == 0) && count > 0) {
						RevisionEntry last = entries[count-1];						
						revision = last.getRevision();
					}	

					AdProjectRevDTO[] revList = new AdProjectRevDTO[count];						
					for(int i = 0; i < count; i++) {							
						RevisionEntry entry = entries[i];
						AdProjectRevDTO dto = new AdProjectRevDTO();
						dto.setRev(entry.getRevision());
						dto.setUser(entry.getUser());
						dto.setDateTime(entry.getTime());
						dto.setDescription(entry.getComment());
						revList[i] = dto;							
					}
					AdFetchDTO<AdProjectRevDTO> result= new AdFetchDTO<>();
					result.setReloaded(reloaded);
					result.setHash(revision);
					result.setList(revList);
					return result;
				}					
			}
			
			// When DiagramLookup returns no result or no entries, the response is an empty list
			// carrying the client's hash.
			AdFetchDTO<AdProjectRevDTO> result= new AdFetchDTO<>();
			result.setReloaded(reloaded);
			result.setHash(hash);
			result.setList(new AdProjectRevDTO[0]);
			return result;
					
		}catch (Throwable t) {
			Log2.error(t);
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}			
	}
	
	/**
	 * Pages a branch's revisions by offset, 50 at a time, with no stale-page check. It returns an
	 * empty array when no entries come back.
	 */
	@GET
	@Path("{projectId}/branches/{branchId}/revisions")
	@Produces(MediaType.APPLICATION_JSON)
	public AdProjectRevDTO[] getBranchRevisions(@PathParam("projectId") int projectId, @PathParam("branchId") String branchId, @QueryParam("from") int from) {		
		checkLogin(servletRequest, false);		
		
		try {
			AdProjectRevDTO[] revList = null;
			TWBranch branch = getBranchInternal(projectId, branchId);
			if (branch == null) {
				throw new NotFoundException("TWBranch #" + projectId + ", " + branchId);
			}
			
			String twId = branch.getTwId();
			RevisionListResult revisions = DiagramLookup.getInstance().listRevisions(SessionUtil.getUserSession(servletRequest.getSession()), twId, from, revisionPageSize);
			
			if(revisions != null) {
				RevisionEntry[] entries = revisions.getRevisions();

				if(entries != null) {
					int count = entries.length;
					revList = new AdProjectRevDTO[count];
					
					for(int i = 0; i < count; i++) {							
						RevisionEntry entry = entries[i];
						AdProjectRevDTO dto = new AdProjectRevDTO();
						dto.setRev(entry.getRevision());
						dto.setUser(entry.getUser());
						dto.setDateTime(entry.getTime());
						dto.setDescription(entry.getComment());
						revList[i] = dto;							
					}
				}
			}
			if(revList == null) {
				revList = new AdProjectRevDTO[0];		// empty list			
			}
			return revList;
		}catch (Throwable t) {
			Log2.error(t);
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}		
	}	
	
	/**
	 * Purges the project's revisions according to the revision parameter through RevisionPurger,
	 * and requires the "Delete project" permission.
	 */
	@POST
	@Path("/{projectId}/purge")
	@Consumes(MediaType.APPLICATION_JSON)
	public void purgeRevisions(@PathParam("projectId") String projectId, @QueryParam("revision") int purgeRev) {		
		checkLogin(servletRequest, false);
		checkTeamwork(servletRequest, "Delete project");
		
		try {
			TWProject project = loadProject(projectId);
			if (project == null) {
				throw new NotFoundException("TWProject #" + projectId);
			}			
			RevisionPurger purger = new RevisionPurger();
			purger.purge(project.getId(), purgeRev, servletRequest.getSession());			
		}catch (Throwable t) {
			Log2.error(t);
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}
	}
	
	/**
	 * Lists the users that the project's published diagrams were shared with. It returns null when
	 * the feature is off or a persistence error is logged.
	 */
	@GET
	@Path("/{projectId}/selriTiaViewers")
	@Produces(MediaType.APPLICATION_JSON)	
	public AdSelriTiaViewerDTO[] getSelriTiaViewers(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") String projectId) throws PersistentException {		
		AdSelriTiaViewerDTO[] array = null;
		if (!FeatureFlags.enabled){
			return array;
		}
		checkLogin(httpServletRequest, false);

		try {
			List<AdSelriTiaViewerDTO> list = new ArrayList<AdSelriTiaViewerDTO>();
			
			TWProject twProject = loadProject(projectId);
			if (twProject == null) {
				throw new NotFoundException("TWProject #" + projectId);
			}
			
			Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
			boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
			SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
			
			List<TWPublisherViewer> privateViewers = new ArrayList<TWPublisherViewer>();			
			TWPublishDiagram[] ownerDiagrams = twProject.publishDiagrams.toArray();
			for (int i = 0, count = ownerDiagrams.length; i < count; i ++){
				for(TWPublishSharedDiagram shared : ownerDiagrams[i].shared.toArray()){
					// Only viewers in the current authentication realm and identity provider are
					// kept. Each one is added once, with List.contains testing equality.
					if(ldapEnv == (shared.getSharedTo().getUser().getLdapAuthentication() != null && shared.getSharedTo().getUser().getLdapAuthentication())
					   && loginHandler.matchesUserIdp(shared.getSharedTo().getUser())
					   && !privateViewers.contains(shared.getSharedTo())) {					
						privateViewers.add(shared.getSharedTo()); // Support duplicated user remove
					}
				}
			}
			
			for(TWPublisherViewer shared: privateViewers) {
				// A viewer invited but not yet accepted, meaning it has an invite code and no
				// accept time, is left out.
				if(shared.getInviteCode() != null && shared.getAcceptInviteAt() == null) {
					continue;
				}
				
				AdSelriTiaViewerDTO map = new AdSelriTiaViewerDTO();				
				map.setName(shared.getUser().getInfo().getName());					
				map.setEmail(shared.getUser().getInfo().getEmail());
				// userId is the VPUser id, which the publisher update methods compare against the
				// requested viewer ids.
				map.setUserId(shared.getUser().getId());
				map.setViewer(shared.getUser().getPmViewer());
				map.setGroup(false);
				list.add(map);
			}
			
			array = list.toArray(new AdSelriTiaViewerDTO[list.size()]);						
		} catch (PersistentException e) {
			Log2.warn(e);
		}
		
		return array;
	}
	
	/**
	 * Branch counterpart of getSelriTiaViewers, reading the published diagrams of an undeleted
	 * branch of the given project.
	 */
	@GET
	@Path("/{projectId}/branches/{branchId}/selriTiaViewers")
	@Produces(MediaType.APPLICATION_JSON)	
	public AdSelriTiaViewerDTO[] getBranchSelriTiaViewers(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") int projectId, @PathParam("branchId") String branchId) {		
		AdSelriTiaViewerDTO[] array = null;
		if (!FeatureFlags.enabled){
			return array;
		}
		checkLogin(httpServletRequest, false);

		try {
			List<AdSelriTiaViewerDTO> list = new ArrayList<AdSelriTiaViewerDTO>();
			
			TWBranch branch = getBranchInternal(projectId, branchId);						
			
			if (branch == null) {
				throw new NotFoundException("TWBranch #" + projectId + ", " + branchId);
			}
			
			Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
			boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
			SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
			
			List<TWPublisherViewer> privateViewers = new ArrayList<TWPublisherViewer>();			
			TWPublishDiagram[] ownerDiagrams = branch.publishDiagrams.toArray();
			for (int i = 0, count = ownerDiagrams.length; i < count; i ++){
				for(TWPublishSharedDiagram shared : ownerDiagrams[i].shared.toArray()){
					if(ldapEnv == (shared.getSharedTo().getUser().getLdapAuthentication() != null && shared.getSharedTo().getUser().getLdapAuthentication())
					   && loginHandler.matchesUserIdp(shared.getSharedTo().getUser())
					   && !privateViewers.contains(shared.getSharedTo())) {
						privateViewers.add(shared.getSharedTo()); // Support duplicated user remove
					}
				}
			}			

			for(TWPublisherViewer shared: privateViewers) {
				if(shared.getInviteCode() != null && shared.getAcceptInviteAt() == null) {
					continue;
				}
				
				AdSelriTiaViewerDTO map = new AdSelriTiaViewerDTO();					
				map.setName(shared.getUser().getInfo().getName());					
				map.setEmail(shared.getUser().getInfo().getEmail());
				map.setUserId(shared.getUser().getId());
				map.setViewer(shared.getUser().getPmViewer());
				map.setGroup(false);
				list.add(map);
			}

			array = list.toArray(new AdSelriTiaViewerDTO[list.size()]);
		}catch (PersistentException e) {
			Log2.warn(e);
		}
		
		return array;
	}
	
	
	/**
	 * Asks DiagramFollowService to rebuild the thumbnails for the project, addressed by numeric id
	 * or twId.
	 */
	@POST
	@Path("/{projectId}/regenerateThumbnails")
	public void regenerateThumbnails(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") String projectId) throws PersistentException {
		checkLogin(httpServletRequest, false);

    	try {
    		TWProject project = loadProject(projectId);
			if(project ==  null) {
				throw new NotFoundException("TWProject #" + projectId);
			}
			
			DiagramFollowService.getInstance().refreshThumbnails(project.getProjectId());
		} catch (Throwable t) {
			Log2.error(t);
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}
	}
	
	/**
	 * Returns the branch detail with its members for a branch twId under the project.
	 */
	@GET
	@Path("{projectId}/branches/{branchId}/detail")
	@Produces(MediaType.APPLICATION_JSON)
	public AdBranchDetailDTO selectBranch(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") int projectId, @PathParam("branchId") String branchId) throws PersistentException {		
		checkLogin(httpServletRequest, false);
		return toBranchDetailDTO(getBranchInternal(projectId, branchId));
	}	
	
	/**
	 * Finds an undeleted branch by its twId under the project with the given numeric projectId.
	 * Other classes use it too, since it is static.
	 */
	public static TWBranch getBranchInternal(int projectId, String branchId) throws PersistentException {
		TWBranchCriteria criteria = new TWBranchCriteria();
		TWProjectCriteria projectCriteria = criteria.createTWProjectCriteria();
		projectCriteria.projectId.eq(projectId);
		criteria.TwId.eq(branchId);
		criteria.Delete.eq(false);
		return criteria.uniqueTWBranch();		
	}	
	
	/**
	 * Direct branch members are filtered more loosely than in toBranchDTO. Only the realm, the
	 * identity provider, the info-active flag and the system-user flag are checked, so PM viewers
	 * are included. Groups are all listed.
	 */
	private AdBranchDetailDTO toBranchDetailDTO(TWBranch branch) throws PersistentException{
		AdBranchDetailDTO detail = new AdBranchDetailDTO();

		detail.setTag(branch.getBranchType() == 1);
		detail.setName(branch.getBranchName());
		detail.setProjectId(branch.gettWProject().getProjectId());
		detail.setTwId(branch.getTwId());
		detail.setBulkShare(branch.getPublisherBulkShare());
		
		// Project Member 
		List<AdProjectMemberDTO> list = new ArrayList<AdProjectMemberDTO>();
		
		Boolean config = TeamworkServerSetup.getModule().getLdapAuthentication();		
		boolean ldapEnv = config != null && config || LdapEnabledCheck.isEnabled();
		SamlLoginHandler loginHandler = new SamlLoginHandler(null, null);
		
		for(VPUser_TWProject user : branch.vPUser_TWProjects.toArray()) {
			// Checking user in ldap/non-ldap env
			if(ldapEnv == (user.getvPUser().getLdapAuthentication() != null && user.getvPUser().getLdapAuthentication()) &&
			   loginHandler.matchesUserIdp(user.getvPUser()) &&
			   user.getvPUser().getInfo().getActive() && !user.getvPUser().getSystemUser()) {				
				list.add(toUserMemberDTO(user));
			}			
		}
		
		for(VPUserGroup_TWProject group : branch.vPUserGroup_TWProjects.toArray()) {
			list.add(toGroupMemberDTO(group));
		}		
		detail.setProjectMembers(list.toArray(new AdProjectMemberDTO[list.size()]));

		return detail;
	}
	
	/**
	 * Deletes one undeleted branch through ProjectDeleteLock and requires the "Delete project"
	 * permission.
	 */
	@DELETE
	@Path("{projectId}/branches/{branchId}")
	public void deleteBranch(@Context HttpServletRequest httpServletRequest, @PathParam("projectId") int projectId, @PathParam("branchId") String branchId) {
		checkLogin(httpServletRequest, false);
		checkTeamwork(httpServletRequest, "Delete project");
		
		try {
			TWBranch branch = getBranchInternal(projectId, branchId);
		    if(branch == null) {
		    	throw new NotFoundException("TWBranch #" + projectId + ", " + branchId);
		    }				
			ProjectDeleteLock deleteLock = new ProjectDeleteLock();
			deleteLock.deleteBranch(branch.getId(), httpServletRequest.getSession());
		} catch (Throwable t) {
			Log2.error(t);
			if (t instanceof WebApplicationException) {
				throw (WebApplicationException) t;
			}
			if (t instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(t);
			}
			throw new InternalServerErrorException(t.getMessage());
		}			
	}
	
	/**
	 * Creates a folder named by the request body, under folderId or at the top level when it is
	 * absent, and returns the new folder's id.
	 */
	@POST
	@Path("/folders")
	@Consumes(MediaType.APPLICATION_JSON)	
	public int createFolder(@Context HttpServletRequest httpServletRequest, String folderName, @QueryParam("folderId") Integer parentFolder) throws PersistentException {
		checkLogin(httpServletRequest, false);
		
		return createFolder(folderName, parentFolder);
	}
	
	/**
	 * Static, so other classes can create folders. The id is read after commit, when the save has
	 * assigned it.
	 */
	public static int createFolder(String folderName, Integer parent) throws PersistentException {
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWProjectFolder folder = TWProjectFolderDAO.createTWProjectFolder();
			folder.setName(folderName);
			if(parent != null) {
				TWProjectFolder parentFolder = TWProjectFolderDAO.loadTWProjectFolderByORMID(parent);
				folder.setParent(parentFolder);
			}
			if(!TWProjectFolderDAO.save(folder)) {
				throw new InternalServerErrorException("Failed to create folder");
			}					
			transaction.commit();
			return folder.getId();
		}catch(PersistentException e) {
			if(transaction != null) {
				transaction.rollback();
			}
			throw e;
		}		
	}
	
	/**
	 * Renames a folder. Both persistence and runtime failures, including the 404 for an unknown
	 * id, roll back before rethrowing.
	 */
	@PUT
	@Path("/folders/{folderId}/name")
	@Consumes(MediaType.APPLICATION_JSON)
	public void renameFolder(@Context HttpServletRequest httpServletRequest, @PathParam("folderId") int folderId, String folderName) throws PersistentException {
		checkLogin(httpServletRequest, false);
		
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWProjectFolder folder = TWProjectFolderDAO.loadTWProjectFolderByORMID(folderId);			
			if(folder == null) {
				throw new NotFoundException("Folder not found");
			}			
			folder.setName(folderName);				
			
			if(!TWProjectFolderDAO.save(folder)) {
				throw new InternalServerErrorException("Failed to rename folder");
			}					
			transaction.commit();
		}catch(PersistentException | RuntimeException e) {
			if(transaction != null) {
				transaction.rollback();
			}
			throw e;
		}
	}	
	
	@GET
	@Path("/folders")
	@Produces(MediaType.APPLICATION_JSON)
	public AdFolderDTO[] listFolders(@Context HttpServletRequest httpServletRequest) throws PersistentException {
		checkLogin(httpServletRequest, false);
		return listAllFolders();
	}
	
	/**
	 * Returns every folder as a flat list sorted by name, each with its parent id, so the tree can
	 * be rebuilt from the parent links.
	 */
	private AdFolderDTO[] listAllFolders() throws PersistentException  {
		TWProjectFolderCriteria criteria = new TWProjectFolderCriteria();
		criteria.Name.order(true);
		TWProjectFolder[] folders = criteria.listTWProjectFolder();
		AdFolderDTO[] foldersList = new AdFolderDTO[folders.length];

		for(int i = 0; i < foldersList.length; i++) {
			foldersList[i] = new AdFolderDTO();
			foldersList[i].setId(folders[i].getId());
			if(folders[i].getParent()!=null) {
				foldersList[i].setParentId(folders[i].getParent().getId());
			}
			foldersList[i].setName(folders[i].getName());
		}
		return foldersList;
	}
	
	/**
	 * Moves the listed folders and projects under the target folder, or to the top level when
	 * toFolderId is absent. The move is all or nothing: any failure rolls back moves already made.
	 * Both id arrays are expected to be present, though they may be empty.
	 */
	@PUT
	@Path("/folder")
	@Consumes(MediaType.APPLICATION_JSON)
	public void moveToFolder(@Context HttpServletRequest httpServletRequest, @QueryParam("toFolderId") Integer targetFolderId, AdFolderProjectListDTO toMove) throws PersistentException {
		checkLogin(httpServletRequest, false);
		
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			TWProjectFolder targetFolder = targetFolderId == null ? null : TWProjectFolderDAO.loadTWProjectFolderByORMID(targetFolderId);			
			if(targetFolderId != null && targetFolder == null) {
				throw new NotFoundException("Folder not found");
			}			
			int[] folderIds = toMove.getFolderIds();
			if(folderIds.length > 0) {
				TWProjectFolderCriteria folderCriteria = new TWProjectFolderCriteria();
				folderCriteria.Id.in(folderIds);
				TWProjectFolder[] folders = folderCriteria.listTWProjectFolder();
				
				for(TWProjectFolder f: folders) {
					// Moving a folder into itself or into one of its descendants would form a
					// loop, so the request is rejected with a 400.
					if(isWithinFolder(f, targetFolder)) {
						throw new BadRequestException("Recursive folder structure detected.");
					}
					f.setParent(targetFolder);
					TWProjectFolderDAO.save(f);
				}
			}
			int[] projectIds = toMove.getProjectIds();
			if(projectIds.length > 0) {
				TWProjectCriteria projectCriteria = new TWProjectCriteria();
				projectCriteria.projectId.in(projectIds);
				for(TWProject p: projectCriteria.listTWProject()) {
					// Each project needs the update permission, and one refusal rolls back the
					// whole move.
					checkTeamworkUpdateProject(servletRequest, p);
					
					p.setProjectFolder(targetFolder);
					TWProjectDAO.save(p);
				}						
			}
			transaction.commit();
		}catch(PersistentException | RuntimeException e) {
			if(transaction != null) {
				transaction.rollback();
			}
			throw e;
		}
	}
	
	// recursion check
	private boolean isWithinFolder(TWProjectFolder f, TWProjectFolder p) {
		// Walks up from p through its parents. It reports true when f is p or one of p's
		// ancestors. Example: moving A into C, where A contains B and B contains C, visits C, then
		// B, then A and returns true.
		if(p == null) return false; // top-level parent
		if(p.getId() == f.getId()) return true; // parent is in subtree, cycle detected	
		return isWithinFolder(f, p.getParent());
	}
	
	/**
	 * Accepts one uploaded file of a multi-file import with revisions. It returns the next file
	 * name expected, or marks the upload complete and lists the users to map.
	 */
	@POST
	@Path("/import-with-revisions/process-upload")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public AdImportProjectStatus importWithRevisionProcessUpload(@Context HttpServletRequest httpServletRequest, @Context ServletContext servletContext, 
			String uploadName, @QueryParam("expectedFile") String expected) throws PersistentException {
		checkLogin(httpServletRequest, false);
		checkTeamwork(httpServletRequest, "Create project");
		
		AdImportProjectStatus result = new AdImportProjectStatus();
		ProjectImporter importer = new ProjectImporter();
		File webInf = new File(servletContext.getRealPath("/WEB-INF"));
		try {
			Object importFolder = ServerFolders.getInstance().getTempFolder(servletContext);
			File file = new File(importFolder == null ? null : String.valueOf(importFolder), uploadName);
			// The upload name must resolve to a file strictly inside the temp folder. A name like
			// "../x" resolves outside it and is rejected with a 400.
			if(uploadName == null || !isInsideFolder(new File(String.valueOf(importFolder)), file)) {
				throw new BadRequestException("Invalid upload name - " + uploadName);
			}
			String fileName = importer.importRevisions(webInf, expected, file);
			
			result.setNextFile(fileName);
			// A null next file name from the importer means every file has arrived.
			result.setUploadCompleted(fileName == null);
			fillImportStatus(servletContext, importer, result);			
		}catch(TeamworkServerControllerException e) {
			Log2.warn(e);
			throw new BadRequestException(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Clears the import folder so an interrupted import can start over.
	 */
	@DELETE
	@Path("/import-with-revisions")	
	public void importWithRevisionReset(@Context HttpServletRequest httpServletRequest) {
		checkLogin(httpServletRequest, false);
		checkTeamwork(httpServletRequest, "Create project");
		
		ProjectImporter importer = new ProjectImporter();
		importer.clearImportFolder();
	}
		
	/**
	 * Imports the uploaded project. memberMapping is passed unchanged to ProjectImporter, and the
	 * new project is reloaded by ORM id for the response.
	 */
	@POST
	@Path("/import-with-revisions")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public AdProjectDTO importWithRevision(@Context HttpServletRequest httpServletRequest, Map<String, Integer> memberMapping) throws PersistentException {
		checkLogin(httpServletRequest, false);
		checkTeamwork(httpServletRequest, "Create project");
		
		if(ProjectDeleteLock.isDeleteInProgress()) {
			throw new BadRequestException("Delete project in progress, please try again later.");
		}
		
		try {
			ProjectImporter importer = new ProjectImporter();
			int twProjectId = importer.importProject(httpServletRequest, memberMapping);
			TWProject saveProject = TWProjectDAO.loadTWProjectByORMID(twProjectId);
			AdProjectDTO dto = toProjectDTO(saveProject, false);
			return dto;		
		}catch(TeamworkServerControllerException e) {
			Log2.warn(e);
			throw new BadRequestException(e.getMessage());
		}
	}
	
	/**
	 * Compares canonical paths, which removes ".." parts and, where the platform does so, resolves
	 * links. The folder itself does not count as inside. Failing to resolve either path returns
	 * false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			java.nio.file.Path base = folder.getCanonicalFile().toPath();
			java.nio.file.Path target = file.getCanonicalFile().toPath();
			return !target.equals(base) && target.startsWith(base);
		} catch (IOException e) {
			Log2.warn(e);
			return false;
		}
	}
	
	/**
	 * Runs only once the upload is complete. It sets the users found in the imported project and
	 * the server users they can be mapped to.
	 */
	private void fillImportStatus(ServletContext servletContext, ProjectImporter importer, AdImportProjectStatus result) 
			throws TeamworkServerControllerException, PersistentException {
		if(result.getUploadCompleted()) {
			File webInf = new File(servletContext.getRealPath("/WEB-INF"));
			result.setProjectUsers(importer.listImportUsers(webInf));
			VPUserCriteria criteria = new VPUserCriteria();
			criteria.AccessTeamwork.eq(true);
			criteria.createInfoCriteria().name.order(true);
			VPUser[] users = criteria.listVPUser();
			
			List<AdMemberBasicDTO> list = new ArrayList<AdMemberBasicDTO>();
			for(int i = 0; i < users.length; i++) {
				VPUser user = users[i];
				// Candidates are users with teamwork access, sorted by name. System users are left
				// out, except the one whose email is "Admin".
				if(!user.getSystemUser() || "Admin".equals(user.getInfo().getEmail())) {
					AdMemberBasicDTO member = new AdMemberBasicDTO();
					member.setId(user.getId());
					member.setName(user.getInfo().getName());
					list.add(member);
				}
			}
			result.setTeamworkUsers(list.toArray(new AdMemberBasicDTO[list.size()]));
		}		
	}
}
