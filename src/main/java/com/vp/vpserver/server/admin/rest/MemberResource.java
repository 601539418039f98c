/*
 * Serves the /members REST endpoints that administer workspace members: a name-sorted listing
 * paged with a position hash, member detail, create, update, delete, invitations, profile and
 * upload cleanup, plus licence purchase and refresh flows. Most endpoints first check the session
 * through AdResource helpers and the injected request, then read or change VPUser and VPUserInfo
 * rows through generated criteria and DAO classes, usually inside one PersistentTransaction that a
 * failure rolls back. createMember and saveMember both funnel into updateMember, which applies
 * fields, permissions, project and group links and re-encodes email-bound licences. Licence
 * refresh builds an encrypted JSON request in getUpdateLicenseRequestStringImpl while recording
 * which decoded licence belongs to which user, then applyLicenseResponse matches the service's
 * encrypted answer back to users through those maps.
 */
package com.vp.vpserver.server.admin.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.client.rpc.teamworkserver.TeamworkServerControllerException;
import com.vp.vpserver.server.diagram.rest.SharedUserSession;
import com.vp.vpserver.server.model.PmCellRole;
import com.vp.vpserver.server.model.PmCellRoleCriteria;
import com.vp.vpserver.server.model.PmCellRoleDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDetachedCriteria;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramDAO;
import com.vp.vpserver.server.model.TWPublishSharedModel;
import com.vp.vpserver.server.model.TWPublishSharedModelDAO;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerDAO;
import com.vp.vpserver.server.model.TmTask;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.TmTaskDAO;
import com.vp.vpserver.server.model.TmTaskRole;
import com.vp.vpserver.server.model.TmTaskRoleCriteria;
import com.vp.vpserver.server.model.TmTaskRoleDAO;
import com.vp.vpserver.server.model.TmTaskStage;
import com.vp.vpserver.server.model.TmTaskStageCriteria;
import com.vp.vpserver.server.model.TmTaskStageDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPRoleCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.server.uexceler.rest.UeXcelerClient;
import com.vp.vpserver.shared.admin.AdAccessProjectDTO;
import com.vp.vpserver.shared.admin.AdClientPermission;
import com.vp.vpserver.shared.admin.AdDefaultPermissionDTO;
import com.vp.vpserver.shared.admin.AdFetchDTO;
import com.vp.vpserver.shared.admin.AdGroupBasicDTO;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;
import com.vp.vpserver.shared.admin.AdMemberBasicDTO;
import com.vp.vpserver.shared.admin.AdMemberDTO;
import com.vp.vpserver.shared.admin.AdMemberDetailDTO;
import com.vp.vpserver.shared.admin.AdMemberPermissionDTO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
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

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.KeyStore;
import lib.io.FileCopier;
import app.project.FormPoster;
import app.project.LoginServlet;
import app.project.MailSender;
import app.project.LoginSessionHelper;
import app.project.EditionNames;
import app.project.ListSyncHelper;
import app.project.DeferredLoaderStarter;
import app.project.TaskResult;
import app.project.PricingUrlBuilder;
import app.project.InstanceConfig;
import app.config.AccessChecker;
import app.config.ProgressReporter;
import app.config.IdSequence;
import app.config.OrganizationManager;
import app.install.TeamworkServerSetup;
import app.notify.AuthorLookupMapper;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.report.ProjectTaskScheduler;
import app.session.SamlLoginHandler;
import app.session.SessionUtil;
import app.command.Signatures;
import app.command.UserManager;
import app.command.EditionLicense;
import app.command.StandardLicense;
import app.command.LicenseCodec;
import app.command.LicenseDetails;
import app.command.ProductLicense;
import app.command.EditionLicenseDecoder;
import app.command.LdapEnabledCheck;
import app.naming.ProjectNameFormatter;

import lib.units.SizeUnits;
import core.log.Log2;
import core.util.FileHasher;
import common.util.Collator;
import common.util.Decryptor;
import common.util.IdGenerator;
import common.version.VersionConstants;

/**
 * Root resource for /members. The static helpers further down take every input as a parameter and
 * do not read the injected request, while instance methods such as updateMember and
 * deleteUploadedFile do.
 */
@Path("/members")
public class MemberResource extends AdResource {
	/**
	 * Page size for listMembers, and the size argument passed when listing groups in
	 * listActiveMembers; a reload in listMembers widens one page by the rows the client already
	 * held.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * Per-request servlet request injected by JAX-RS; LoginSessionHelper reads the caller's
	 * identity from its session.
	 */
	@Context
	HttpServletRequest request;

	/**
	 * Returns one page of members sorted by name, with a running position hash the client sends
	 * back. The hash is the sum of position times user id over every row the client holds,
	 * positions counted from 1: ids 5, 9, 3 give 1*5 + 2*9 + 3*3 = 32. On a continuation request
	 * the server recomputes that hash over its own first from rows to detect inserts, deletes or
	 * renames that shifted the list.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public AdFetchDTO<AdMemberDTO> listMembers(@QueryParam("activeOnly") boolean activeOnly,
			@QueryParam("from") int from, @QueryParam("hash") int hash, @QueryParam("query") String query)
			throws PersistentException {
		checkLogin(request, false);
		checkTeamworkManageMember(request);

		Boolean ldap = TeamworkServerSetup.getModule().getLdapAuthentication();
		// LDAP listing applies when the module setting is explicitly true or LdapEnabledCheck
		// reports it on; a null module setting counts as false.
		boolean isLdapEnabled = (ldap != null && ldap == true) || LdapEnabledCheck.isEnabled();

		boolean reload = false;
		int to = PAGE_SIZE;
		// The consistency check runs only for continuation requests; a first page (from 0) or a
		// hash of 0 or less skips it and pages from the requested offset.
		if (from > 0 && hash > 0) {
			// Rebuilds the member filter of createListUserCriteria but projects only ids and caps
			// the rows at from, so the client's hash can be recomputed without loading entities.
			VPUserCriteria critUser = new VPUserCriteria();
			critUser.AccessTeamwork.eq(true);
			critUser.SystemUser.eq(false);
			VPUserInfoCriteria critInfo = critUser.createInfoCriteria();
			critInfo.name.order(true);
			if (activeOnly) {
				critUser.TwActive.eq(true);
				critInfo.active.eq(true);
			}
			critUser.PmViewer.eq(false);
			if (isLdapEnabled) {
				critUser.LdapAuthentication.eq(isLdapEnabled);
			} else {
				critUser.LdapDN.isNull();
				SamlLoginHandler.restrictToActiveIdp(critUser);
			}
			critUser.setProjection(Projections.property("Id"));
			critUser.setMaxResults(from);

			List list = critUser.list();
			int newHash = 0;
			int size = list.size();
			// Same weighting the reply uses: row i contributes (i + 1) * id.
			for (int i = 0; i < size; i++) {
				Number id = (Number) list.get(i);
				newHash += (i + 1) * id.intValue();
			}

			// A mismatch means the client's list is stale, so the whole range is re-sent from row
			// 0: with from 100 and PAGE_SIZE 100, to becomes 100 + 99 = 199 rows, and the reply is
			// flagged reloaded so the client replaces its list instead of appending.
			if (hash != newHash) {
				reload = true;
				to += from - 1;
				from = 0;
			}
		}

		// With a non-empty query createListUserCriteria ignores from and to, so a search returns
		// every match in one reply.
		VPUserCriteria crit = createListUserCriteria(activeOnly, isLdapEnabled, from, to, query);
		VPUser[] users = crit.listVPUser();

		// Without a reload, the hash continues from the client's hash of the first "from" items.
		int newHash = reload ? 0 : hash;
		// startOffset keeps positions global: continuing after 3 rows with hash 32, a next row
		// with id 7 adds (3 + 0 + 1) * 7 = 28, giving 60, which the client must send on its next
		// request.
		int startOffset = reload ? 0 : from;
		AdMemberDTO[] listMember = new AdMemberDTO[users.length];
		for (int i = 0; i < users.length; i++) {
			AdMemberDTO mem = toMemberDto(users[i]);

			// Counts, per listed user, the directly linked projects that are not deleted and whose
			// status is not 1; access through groups is not part of this count. It costs one extra
			// query per row.
			TWProjectCriteria critProject = new TWProjectCriteria();
			critProject.Deleted.eq(false);
			critProject.status.ne((short) 1);
			critProject.createVPUser_TWProjectCriteria().createVPUserCriteria().Id.eq(users[i].getId());
			critProject.setProjection(Projections.rowCount());
			Number row = (Number) critProject.uniqueResult();
			// A null count leaves the DTO's project count at AdMemberDTO's default.
			if (row != null) {
				mem.setProjectCount(row.intValue());
			}

			listMember[i] = mem;
			newHash += (startOffset + i + 1) * users[i].getId();
		}

		AdFetchDTO<AdMemberDTO> ret = new AdFetchDTO<>();
		ret.setReloaded(reload);
		ret.setHash(newHash);
		ret.setList(listMember);
		return ret;
	}

	/**
	 * Reports the defaults a member-management screen needs: whether the instance may create
	 * another member and whether the current organisation allows project creation. Requires login
	 * and member-management rights.
	 */
	@GET
	@Path("/permissions")
	@Produces({ MediaType.APPLICATION_JSON })
	public AdDefaultPermissionDTO getDefaultPermission() {
		checkLogin(request, false);
		checkTeamworkManageMember(request);

		AdDefaultPermissionDTO dto = new AdDefaultPermissionDTO();
		VPOrganization org = InstanceConfig.getCurrentOrganization();

		dto.setCreateMember(InstanceConfig.canCreateMember());
		dto.setCreateProject(org.getAllowCreateProject());

		return dto;
	}

	/**
	 * Builds the member filter shared by listMembers, listActiveMembers and getLicenses:
	 * Teamwork-access, non-system, non-viewer users ordered by name ignoring case. Paging with
	 * from and size applies only without search text; a search uses case-insensitive LIKE on name
	 * or email with the text wrapped in %, so the query ann matches a name containing Joanna.
	 */
	public static VPUserCriteria createListUserCriteria(boolean activeOnly, boolean isLdapEnabled, Integer from,
			Integer size, String query) throws PersistentException {
		VPUserCriteria crit = new VPUserCriteria();
		crit.AccessTeamwork.eq(true);
		crit.SystemUser.eq(false);
		VPUserInfoCriteria subCrit = crit.createInfoCriteria();
		subCrit.addOrder(Order.asc("name").ignoreCase());
		if (query != null && query.trim().length() > 0) {
			subCrit.add(Restrictions.or(Restrictions.ilike("name", "%" + query + "%"),
					Restrictions.ilike("email", "%" + query + "%")));
		} else if (from != null) {
			crit.setFirstResult(from);
			crit.setMaxResults(size);
		}
		// activeOnly needs both flags, TwActive on the user and active on its info record; toDto
		// shows a member as active on the same pair.
		if (activeOnly) {
			crit.TwActive.eq(true);
			subCrit.active.eq(true);
		}
		crit.PmViewer.eq(false);
		// With LDAP on, only LDAP-authenticated users are listed; with it off, only users without
		// an LDAP DN, further narrowed by SamlLoginHandler to the active identity provider.
		if (isLdapEnabled) {
			crit.LdapAuthentication.eq(isLdapEnabled);
		} else {
			crit.LdapDN.isNull();
			SamlLoginHandler.restrictToActiveIdp(crit);
		}
		return crit;
	}

	/**
	 * Returns full detail of one member found by userInfoId, the info record's id rather than
	 * VPUser's own id. Members may read their own record without member-management rights; anyone
	 * else needs them. The reply adds member-level permissions, accessible projects and group
	 * memberships.
	 */
	@GET
	@Path("/{memberId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public AdMemberDetailDTO selectMember(@PathParam("memberId") int userInfoId) throws PersistentException {
		checkLogin(request, false);
		if (LoginSessionHelper.getUserInfoId(request.getSession()) != userInfoId) {
			checkTeamworkManageMember(request);
		}

		VPUser user = findUserById(userInfoId);
		VPUserInfo info = user.getInfo();
		AdMemberDetailDTO dto = new AdMemberDetailDTO();
		toDto(user, dto);
		dto.setGoogleId(info.getGoogleId());
		dto.setCloudManager(user.getManagerRole());
		// An invitation is pending while an invite code exists and no accept time is recorded;
		// inviteAgain and toDto use the same test.
		dto.setWaitingAccept(user.getInviteCode() != null && user.getAcceptInviteAt() == null);

		AdMemberPermissionDTO p = new AdMemberPermissionDTO();
		// applyUserPermission fills the client-side flags shared with per-project permissions; the
		// lines after it add flags that exist only at member level.
		applyUserPermission(user, p);
		p.setProjectCreate(user.getCreateTWProject());
		p.setProjectUpdate(user.getUpdateTWProject());
		p.setProjectDelete(user.getDeleteTWProject());
		p.setMemberCreate(user.getCreateUser());
		p.setMemberUpdate(user.getUpdateUser());
		p.setMemberDelete(user.getDeleteUser());
		p.setManageJITWorkItems(user.getManageJITWorkItems());
		p.setManagePlugins(user.getManagePlugins());
		p.setManageTemplateProjects(user.getManageTemplateProjects());
		p.setManageProcessBlueprint(user.getManageProcessBlueprint());
		p.setConfigureUserStoryStatuses(user.getConfigUxStatus());
		p.setConfigureTaskPoolStatuses(user.getManageTaskPoolStatus());
		p.setConfigureTaskTag(user.getManageTaskTag());
		p.setCustomProcessCanvas(user.getCustomProcessCanvas());

		dto.setPermission(p);

		// Viewer accounts are handled apart: their accessible projects are derived from the
		// diagrams shared with them, one entry per trunk or branch.
		if (user.getPmViewer()) {
			// Dedup keys are the project's TwId for trunk diagrams and the branch's TwId for
			// branch diagrams, so a trunk and one of its branches yield two entries while many
			// diagrams of one branch yield one.
			Set<String> existingProjects = new HashSet<>();
			List<AdAccessProjectDTO> listTWProjects = new ArrayList<>();

			for (TWPublisherViewer pviewer : user.publisherViewers.toArray()) {
				for (TWPublishSharedDiagram sdiagram : pviewer.sharedDiagrams.toArray()) {
					TWPublishDiagram pdiagram = sdiagram.getPublishDiagram();
					if (pdiagram.getBranch() == null) { // trunk
						TWProject project = pdiagram.getProject();
						if (existingProjects.contains(project.getTwId()) == false) {
							existingProjects.add(project.getTwId());
							AdAccessProjectDTO dtoP = new AdAccessProjectDTO();
							// Trunk entries get the suffix [trunk] and branch entries the branch
							// name in brackets; both kinds report the project's TwId, not the
							// branch's.
							dtoP.setName(ProjectNameFormatter.format(project) + "[trunk]");
							dtoP.setFolderId(
									project.getProjectFolder() == null ? null : project.getProjectFolder().getId());
							dtoP.setTwId(project.getTwId());
							listTWProjects.add(dtoP);
						}
					} else { // branch
						if (existingProjects.contains(pdiagram.getBranch().getTwId()) == false) {
							TWProject project = pdiagram.getProject();
							existingProjects.add(pdiagram.getBranch().getTwId());
							AdAccessProjectDTO dtoP = new AdAccessProjectDTO();
							dtoP.setName(ProjectNameFormatter.format(project) + "[" + pdiagram.getBranch().getBranchName()
									+ "]");
							dtoP.setFolderId(
									project.getProjectFolder() == null ? null : project.getProjectFolder().getId());
							dtoP.setTwId(project.getTwId());
							listTWProjects.add(dtoP);
						}
					}
				}
			}
			dto.setProjects(listTWProjects.toArray(new AdAccessProjectDTO[listTWProjects.size()]));
		} else {
			// Other members get one entry per direct project link, skipping deleted projects and
			// those with status 1, each with its per-project permissions via toAccessProjectDto.
			VPUser_TWProjectCriteria crit = new VPUser_TWProjectCriteria();
			TWProjectCriteria subCrit = crit.createTWProjectCriteria();
			subCrit.Deleted.eq(false);
			subCrit.status.ne((short) 1);
			crit.createVPUserCriteria().Id.eq(user.getId());

			VPUser_TWProject[] listPP = crit.listVPUser_TWProject();

			AdAccessProjectDTO[] projs = new AdAccessProjectDTO[listPP.length];
			for (int i = 0; i < listPP.length; i++) {
				projs[i] = toAccessProjectDto(listPP[i]);
			}
			dto.setProjects(projs);
		}
		// Groups are reported as TwId and name only.
		VPUserGroup[] listPG = user.groups.toArray();

		AdGroupBasicDTO[] groupsDto = new AdGroupBasicDTO[listPG.length];
		for (int i = 0; i < listPG.length; i++) {
			VPUserGroup pg = listPG[i];

			groupsDto[i] = new AdGroupBasicDTO();
			groupsDto[i].setTwId(pg.getTwId());
			groupsDto[i].setName(pg.getName());
		}
		dto.setGroups(groupsDto);
		return dto;
	}

	/**
	 * Copies member-level client permissions from the user's getters onto a DTO. Posting task
	 * comments is always reported false at this level; applyProjectPermission reads it from a
	 * project link.
	 */
	static void applyUserPermission(VPUser from, AdClientPermission to) {
		to.setAccessLockedContent(from.getAllowAccessLockedContent());
		to.setChangeProjectOptions(from.getChangeProjectOptions());
		to.setManageReferenceProject(from.getManageRefProject());
		to.setConfigureProjectStereotypes(from.getConfigProjectStereotype());
		to.setConfigureProjectManagementLookups(from.getProjectManagementLookups());
		to.setConfigureDefaultTaggedValues(from.getConfigDefaultTaggedValues());
		to.setConfigureBusinessRuleKeywords(from.getBusinessRuleKeywords());
		to.setConfigureRequirements(from.getConfigRequirements());
		to.setConfigureDesignPattern(from.getConfigDesignPattern());
		to.setConfigureViewpoints(from.getConfigViewpoints());
		to.setConfigureDocComposerElementTemplates(from.getChangeDocTemplate());
		to.setConfigureAutoMirrorModelElement(from.getAutoMirrorModel());
		to.setCustomProcessCanvas(from.getCustomProcessCanvas());
		to.setTagCreate(from.getTwCreateTag());
		to.setBranchCreate(from.getTwCreateBranch());
		to.setBranchMerge(from.getTwMergeBranch());
		to.setBranchDelete(from.getTwDeleteBranch());

		to.setTasifierPostComment(false);
	}

	/**
	 * Same mapping for a user's link to one project. Link fields are nullable Booleans, and isTrue
	 * turns null into false, so an unset flag grants nothing.
	 */
	static void applyProjectPermission(VPUser_TWProject from, AdClientPermission to) {
		to.setAccessLockedContent(isTrue(from.getAllowAccessLockedContent()));
		to.setChangeProjectOptions(isTrue(from.getChangeProjectOptions()));
		to.setManageReferenceProject(isTrue(from.getManageReferenceProject()));
		to.setConfigureProjectStereotypes(isTrue(from.getConfigProjectStereotype()));
		to.setConfigureProjectManagementLookups(isTrue(from.getProjectManagementLookups()));
		to.setConfigureDefaultTaggedValues(isTrue(from.getConfigDefaultTaggedValues()));
		to.setConfigureBusinessRuleKeywords(isTrue(from.getBusinessRuleKeywords()));
		to.setConfigureRequirements(isTrue(from.getConfigRequirements()));
		to.setConfigureDesignPattern(isTrue(from.getConfigDesignPattern()));
		to.setConfigureViewpoints(isTrue(from.getConfigViewpoints()));
		to.setConfigureDocComposerElementTemplates(isTrue(from.getChangeDocTemplate()));
		to.setConfigureAutoMirrorModelElement(isTrue(from.getAutoMirrorModel()));
		to.setCustomProcessCanvas(isTrue(from.getCustomProcessCanvas()));
		to.setTagCreate(isTrue(from.getTwCreateTag()));
		to.setBranchCreate(isTrue(from.getTwCreateBranch()));
		to.setBranchMerge(isTrue(from.getTwMergeBranch()));
		to.setBranchDelete(isTrue(from.getTwDeleteBranch()));

		to.setTasifierPostComment(isTrue(from.getAllowPostTaskComment()));
	}

	/**
	 * Null-safe unboxing: null and FALSE both give false.
	 */
	private static boolean isTrue(Boolean boolObj) {
		return boolObj != null && boolObj;
	}

	/**
	 * Resends the invitation of a member who has not accepted yet, first saving a new name or
	 * email taken from the request body. Returns true only when the save committed and the mail
	 * task finished in time; other failures are logged and give false, while JAX-RS exceptions
	 * reach the client with their status.
	 */
	@PUT
	@Path("/{memberId}/invite")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public boolean inviteAgain(@PathParam("memberId") int userInfoId, AdMemberBasicDTO member) {
		checkLogin(request, false);

		PersistentTransaction transaction = null;
		try {
			checkTeamwork(request, "Update user");

			VPUser user = findUserById(member.getId());
			if (user.getInviteCode() == null || user.getAcceptInviteAt() != null)// user status must be
																					// IS_INVITATION and
																					// has not accepted
																					// yet.
				throw new BadRequestException("This user is not invitee or accepted already.");

			// The transaction starts after the permission and invitation checks, so those failures
			// leave nothing to roll back.
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			user.getInfo().setName(member.getName());
			user.getInfo().setModifiedAt(System.currentTimeMillis());
			// Check unique email
			if (!member.getEmail().equals(user.getInfo().getEmail())) {
				// Only an actual change of address is checked: any user of the active identity
				// provider with the new email aborts with 400 before the email is written. This
				// comparison is case-sensitive.
				VPUserCriteria crit = new VPUserCriteria();
				SamlLoginHandler.restrictToActiveIdp(crit);
				crit.createInfoCriteria().email.eq(member.getEmail());
				crit.setProjection(Projections.rowCount());
				if (((Number) crit.uniqueResult()).longValue() > 0) {
					throw new BadRequestException("Email '" + member.getEmail() + "' already exists");
				}

				user.getInfo().setEmail(member.getEmail());
			}

			// Commit comes before the mail, and clearing the reference keeps the catch from
			// rolling back a committed change; the saved name and email stay even if the mail
			// never goes out.
			if (VPUserDAO.save(user)) {
				transaction.commit();
				transaction = null;

				// The sender is the logged-in user, loaded by VPUser id; the array handed to
				// sendInviteMail holds both the sender and the invitee.
				VPUser sender = VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession()));

				// Send the email in a separate task with a 30 second timeout
				TaskResult result = new TaskResult(30 * 1000) {

					@Override
					public boolean process() throws Throwable {
						InviteResource.sendInviteMail(sender, new VPUser[] { sender, user });
						return true;
					}
				}.start();

				// getError carries any Throwable thrown in process(), and rethrowing routes it
				// through the catch below; isSuccess false without an error means the 30,000 ms
				// limit passed first.
				if (result.getError() != null) {
					throw result.getError();

				} else if (!result.isSuccess()) {
					throw new Exception("Sending email timeout");
				} else {
					return true;
				}
			}
			// Reached only when VPUserDAO.save reports false: the change is undone and the method
			// falls through to false.
			transaction.rollback();
		} catch (Throwable ex) {
			// transaction is still set only when the failure happened before commit.
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.error("Cannot rollback the transaction.");
					Log2.logException(e);
				}
			}
			Log2.logException(ex);
			// Only JAX-RS exceptions propagate with their status; every other failure ends in the
			// false return.
			if (ex instanceof WebApplicationException) {
				throw (WebApplicationException) ex;
			}
		}
		return false;
	}

	/**
	 * Creates a member from the posted detail DTO and returns its new userInfoId, or -1 when the
	 * save reports false. The email is stored lower-cased. Construction, defaults, role, licences
	 * and quota all run in one transaction; any failure rolls it back and is rethrown as a JAX-RS
	 * error.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public int createMember(AdMemberDetailDTO member) {
		checkLogin(request, false);
		long quota = 0;
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			// Check unique email
			VPUserCriteria crit = new VPUserCriteria();
			// Email probe: the projection returns the PmViewer flag of a matching user of the
			// active identity provider, so null means the address is free and a non-null value
			// tells a viewer account apart from an ordinary duplicate. Hibernate's uniqueResult
			// expects at most one match.
			SamlLoginHandler.restrictToActiveIdp(crit);
			crit.createInfoCriteria().email.eq(member.getEmail().toLowerCase());
			crit.setProjection(Projections.property("PmViewer"));
			Boolean isViewer = (Boolean) crit.uniqueResult();
			if (isViewer != null) {
				if (isViewer)
					throw new BadRequestException("Email is viewer");

				throw new BadRequestException("Email '" + member.getEmail() + "' already exists");
			}

			checkTeamwork(request, "Create user");
			// 2048 units of quota are reserved for the new member; updateMember converts them with
			// SizeUnits.toKilobytes, adds room for requested projects and, in cloud or embedded
			// mode, checks and records the usage.
			quota += 2048;

			VPUser user = UserManager.createUser(member.getEmail().toLowerCase());
			// In cloud mode the user is bound to the current organisation; other modes keep the
			// org id UserManager set.
			if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD)
				user.setOrgId(InstanceConfig.getCurrentOrganizationId());

			user.getInfo().setActive(true);
			// userInfoId comes from the shared IdSequence and is the id the REST paths and the
			// return value use; TwId is a separate generated identifier.
			user.getInfo().setUserInfoId(IdSequence.getInstance().nextId());
			user.setSystemUser(false);
			user.setAccessTeamwork(true);
			user.setTwId(IdGenerator.generate());
			user.setDefaultAuthentication(true);
			user.setLdapAuthentication(false);

			VPRoleCriteria roleCri = new VPRoleCriteria();
			roleCri.Name.eq("User");
			// Each new member gets the role named User, read with uniqueVPRole.
			user.setvPRole(roleCri.uniqueVPRole());

			user.setClientEvalExpiryDate(Signatures.sign(user.getTwId(), 17164671205000L));

			// updateMember fills name, permissions, licences, projects and groups and may throw,
			// for example on insufficient disk space; the catch below then rolls back the partly
			// built user.
			updateMember(member, user, quota);

			if (VPUserDAO.save(user)) {
				transaction.commit();
				// AuthorLookupMapper is refreshed only after a successful commit, as in saveMember
				// and deleteMember.
				AuthorLookupMapper.refresh();
				return user.getInfo().getUserInfoId();
			}

			return -1;
		} catch (Throwable ex) {
			Log2.warn(ex);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.logException(e);
				}
			}
			// Error mapping shared with deleteMember and saveMember: JAX-RS exceptions keep their
			// status, controller exceptions become 500 with the cause attached, anything else
			// becomes 500 carrying only the message.
			if (ex instanceof WebApplicationException) {
				throw (WebApplicationException) ex;
			} else if (ex instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(ex);
			} else {
				throw new InternalServerErrorException(ex.getMessage());
			}
		}
	}

	/**
	 * Deletes a member and the records pointing at it. Refuses the caller's own account, a manager
	 * and anyone who authored a topic or topic content; dependent records are detached or deleted
	 * before the user row itself, all in one transaction.
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{memberId}")
	public void deleteMember(@PathParam("memberId") int userInfoId) {
		checkLogin(request, false);

		if (LoginSessionHelper.getUserInfoId(request.getSession()) == userInfoId)
			throw new BadRequestException("Cannot delete current logged in member.");

		PersistentTransaction transaction = null;
		try {
			long quota = 0;
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			checkTeamwork(request, "Delete user");

			VPUser user = findUserById(userInfoId);
			if (user == null) {
				throw new NotFoundException("VPUser #" + userInfoId);
			}
			if (user.getManagerRole())
				throw new BadRequestException("Cannot delete manager.");

			// Check SelriTia reference
			TWPublisherTopicCriteria postTopic = new TWPublisherTopicCriteria();
			postTopic.authorId.eq(user.getId());
			postTopic.setProjection(Projections.rowCount());
			// Authorship of a topic or of topic content blocks deletion; contents are counted only
			// when no topic was found.
			if (((Number) postTopic.uniqueResult()).intValue() > 0)
				throw new BadRequestException("Member working on SelriTia cannot be deleted.");

			TWPublisherTopicContentCriteria postTopicContent = new TWPublisherTopicContentCriteria();
			postTopicContent.authorId.eq(user.getId());
			postTopicContent.setProjection(Projections.rowCount());
			if (((Number) postTopicContent.uniqueResult()).intValue() > 0)
				throw new BadRequestException("Member working on SelriTia cannot be deleted.");

			// Project access links are deleted one by one before the user.
			VPUser_TWProject[] projects = user.vPUser_TWProject.toArray();
			for (VPUser_TWProject v : projects) {
				VPUser_TWProjectDAO.deleteAndDissociate(v);
			}

			// Clear task and All task assignment
			VPUserInfo info = user.getInfo();
			// Assignments reference the info record's id, not the user's id. Task roles, task
			// stages, tasks and cell roles assigned to this member become unassigned rather than
			// deleted, so the work items outlive the member.
			TmTaskRoleCriteria trCriteria = new TmTaskRoleCriteria();
			trCriteria.assignToId.eq(info.getId());
			for (TmTaskRole r : trCriteria.listTmTaskRole()) {
				r.setAssignTo(null);
				TmTaskRoleDAO.save(r);
			}
			TmTaskStageCriteria tsCriteria = new TmTaskStageCriteria();
			tsCriteria.assignToId.eq(info.getId());
			for (TmTaskStage t : tsCriteria.listTmTaskStage()) {
				t.setAssignTo(null);
				TmTaskStageDAO.save(t);
			}
			TmTaskCriteria tCriteria = new TmTaskCriteria();
			tCriteria.assigneeId.eq(info.getId());
			for (TmTask t : tCriteria.listTmTask()) {
				t.setAssignee(null);
				TmTaskDAO.save(t);
			}

			PmCellRoleCriteria pcrCriteria = new PmCellRoleCriteria();
			pcrCriteria.assignToId.eq(info.getId());
			for (PmCellRole r : pcrCriteria.listPmCellRole()) {
				r.setAssignTo(null);
				PmCellRoleDAO.save(r);
			}

			// Delete data set of a viewer(publisher)
			for (TWPublisherViewer viewer : user.publisherViewers.toArray()) {
				// Shared models and shared diagrams are deleted before the viewer record that
				// holds them.
				for (TWPublishSharedModel model : viewer.sharedModels.toArray()) {
					TWPublishSharedModelDAO.deleteAndDissociate(model);
				}
				for (TWPublishSharedDiagram diagram : viewer.sharedDiagrams.toArray()) {
					TWPublishSharedDiagramDAO.deleteAndDissociate(diagram);
				}
				TWPublisherViewerDAO.deleteAndDissociate(viewer);
			}

			// The info record is deleted only after the user row, and only when that delete
			// reports success; on false the method returns before commit.
			if (VPUserDAO.deleteAndDissociate(user)) {
				VPUserInfoDAO.delete(info);
			} else {
				return;
			}
			transaction.commit();
			AuthorLookupMapper.refresh();
		} catch (Throwable ex) {
			Log2.warn(ex);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.logException(e);
				}
			}
			if (ex instanceof WebApplicationException) {
				throw (WebApplicationException) ex;
			} else if (ex instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(ex);
			} else {
				throw new InternalServerErrorException(ex.getMessage());
			}
		}
	}

	/**
	 * Updates an existing member found by the id inside the request body, in one transaction that
	 * any failure rolls back, with the same error mapping as createMember.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{memberId}")
	public void saveMember(@PathParam("memberId") int userInfoId, AdMemberDetailDTO member) {
		checkLogin(request, false);

		String password = member.getPassword();

		PersistentTransaction transaction = null;
		try {
			long quota = 0;
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			checkTeamwork(request, "Update user");
			VPUser user = findUserById(member.getId());
			if (user == null) {
				throw new NotFoundException("VPUser #" + member.getId());
			}

			// A user whose password came from an import (IsVPTSPassword) must send a new password
			// together with an email change; the comparison ignores case, so changing only letter
			// case needs none.
			if (!member.getEmail().equalsIgnoreCase(user.getInfo().getEmail()) && user.getIsVPTSPassword()
					&& (password == null || password.length() == 0)) {
				throw new BadRequestException(
						"This user was imported from Teamwork Server, you must change password once after change email.");
			}

			// Uniqueness among Teamwork-access users of the active identity provider, comparing
			// the lower-cased email and excluding this user's own info record, so keeping the
			// current address passes.
			VPUserCriteria crit = new VPUserCriteria();
			crit.AccessTeamwork.eq(true);
			SamlLoginHandler.restrictToActiveIdp(crit);
			VPUserInfoCriteria subCrit = crit.createInfoCriteria();
			subCrit.email.eq(member.getEmail().toLowerCase());
			subCrit.Id.ne(user.getInfo().getId());
			crit.setProjection(Projections.rowCount());
			Number count = (Number) crit.uniqueResult();
			if (count != null && count.intValue() > 0) {
				throw new BadRequestException("Email '" + member.getEmail() + "' already exists");
			}

			updateMember(member, user, quota);
			if (VPUserDAO.save(user)) {
				transaction.commit();
				AuthorLookupMapper.refresh();
			}
		} catch (Throwable ex) {
			Log2.warn(ex);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException e) {
					Log2.logException(e);
				}
			}
			if (ex instanceof WebApplicationException) {
				throw (WebApplicationException) ex;
			} else if (ex instanceof TeamworkServerControllerException) {
				throw new InternalServerErrorException(ex);
			} else {
				throw new InternalServerErrorException(ex.getMessage());
			}
		}
	}

	/**
	 * Applies the DTO to user inside the caller's transaction in this order: quota check, basic
	 * fields, evaluation edition changes, re-signing email-bound secrets, permissions, password,
	 * project and group links, then notifications, session refresh, progress records and disk
	 * usage. oldEmail is captured before the email is overwritten because every stored licence is
	 * decoded with the address it was encoded with. An exception leaves user partly changed;
	 * callers roll back.
	 */
	private void updateMember(AdMemberDetailDTO member, VPUser user, long quota)
			throws PersistentException, DiskUsageException {
		String password = member.getPassword();
		// A missing project list is treated as empty; both the quota arithmetic and the project
		// sync read it.
		if (member.getProjects() == null) {
			member.setProjects(new AdAccessProjectDTO[0]);
		}
		if (InstanceConfig.isCloudOrEmbedded()) {
			quota = SizeUnits.toKilobytes(quota);
			// Space needed is the converted quota plus SizeUnits.toKilobytes of 512 per added
			// project link: going from 1 stored link to 3 requested passes 512 * 2 = 1024, and
			// fewer requested links make that term negative.
			long required = quota
					+ SizeUnits.toKilobytes(512L * (member.getProjects().length - user.vPUser_TWProject.size()));

			if (!OrganizationManager.isDiskUsageUnlimited()) {
				ensureEnoughSpace(required);
			}
		}

		// Compared before setTwActive overwrites the stored value; it drives the project
		// notifications near the end.
		boolean activeChanged = member.isActive() != user.getTwActive();

		user.getInfo().setName(member.getName());

		String oldEmail = user.getInfo().getEmail();
		user.getInfo().setEmail(member.getEmail().toLowerCase());
		user.getInfo().setModifiedAt(System.currentTimeMillis());
		user.setTwActive(member.isActive());
		// Activation also switches on the info record's active flag, but deactivation leaves it
		// alone; toDto needs both flags to show a member as active.
		if (member.isActive())
			user.getInfo().setActive(true);

		// A null Google id in the DTO clears the link; a non-null one is not written here.
		if (member.getGoogleId() == null)
			user.getInfo().setGoogleId(null);

		boolean hasUpdateLicense = false;
		// Update the edition of an active evaluation license
		if (member.getEdition() != null && member.getEdition().trim().length() > 0 && user.getLicense() != null) {
			LicenseCodec lCodec = new LicenseCodec();
			// Decoded with oldEmail because the stored licence was encoded with that address.
			LicenseDetails details = lCodec.decodeDetails(oldEmail, user.getLicense());
			// Only an unexpired type 1 licence is changed. The name maps to a code (Enterprise 14,
			// Professional 12, Standard 7, Modeler 5, Community 2, anything else 0), and the
			// licence is re-encoded with the new email only when that code differs from the
			// current one.
			if (details != null && details.getType() == 1
					&& details.getExpiryDate() > System.currentTimeMillis()) {
				int edition = 0;
				if ("Enterprise".equals(member.getEdition())) {
					edition = 14;
				} else if ("Professional".equals(member.getEdition())) {
					edition = 12;
				} else if ("Standard".equals(member.getEdition())) {
					edition = 7;
				} else if ("Modeler".equals(member.getEdition())) {
					edition = 5;
				} else if ("Community".equals(member.getEdition())) {
					edition = 2;
				}

				if (edition != details.getEdition()) {
					details.setEdition(edition);
					user.setLicense(lCodec.encodeDetails(user.getInfo().getEmail(), details));
					hasUpdateLicense = true;
				}
			}
		}

		boolean hasUpdateOnlineLicense = false;
		// Same pattern for the online, forms, tabular and infoart licences: only an active
		// evaluation whose requested edition name maps to a different code is rewritten, through
		// setEvaluationEdition rather than the paid edition.
		if (member.isOnlineEval() && member.getOnlineEdition() != null && user.getOnlineLicense() != null) {
			ProductLicense details = ProductLicense.decode(oldEmail, user.getOnlineLicense());
			if (details != null && details.isEvaluationActive()) {
				int edition = ProductLicense.editionFromName(member.getOnlineEdition());
				if (edition != details.getEdition()) {
					details.setEvaluationEdition(edition);
					user.setOnlineLicense(details.encode(user.getInfo().getEmail()));
					hasUpdateOnlineLicense = true;
				}
			}
		}

		boolean hasUpdateFormsLicense = false;
		if (member.isFormsEval() && member.getFormsEdition() != null && user.getFormsLicense() != null) {
			EditionLicense details = EditionLicense.decode(oldEmail, user.getFormsLicense());
			if (details != null && details.isEvaluationActive()) {
				int edition = EditionLicense.editionFromName(member.getFormsEdition());
				if (edition != details.getEdition()) {
					details.setEvaluationEdition(edition);
					user.setFormsLicense(details.encode(user.getInfo().getEmail()));
					hasUpdateFormsLicense = true;
				}
			}
		}

		boolean hasUpdateTabularLicense = false;
		if (member.isTabularEval() && member.getTabularEdition() != null && user.getTabularLicense() != null) {
			EditionLicenseDecoder details = EditionLicenseDecoder.decodeEdition(oldEmail, user.getTabularLicense());
			if (details != null && details.isEvaluationActive()) {
				int edition = EditionLicenseDecoder.editionFromName(member.getTabularEdition());
				if (edition != details.getEdition()) {
					details.setEvaluationEdition(edition);
					user.setTabularLicense(details.encode(user.getInfo().getEmail()));
					hasUpdateTabularLicense = true;
				}
			}
		}

		boolean hasUpdateInfoartLicense = false;
		if (member.isInfoartEval() && member.getInfoartEdition() != null && user.getInfoartLicense() != null) {
			StandardLicense details = StandardLicense.decode(oldEmail, user.getInfoartLicense());
			if (details != null && details.isEvaluationActive()) {
				int edition = StandardLicense.editionFromName(member.getInfoartEdition());
				if (edition != details.getEdition()) {
					details.setEvaluationEdition(edition);
					user.setInfoartLicense(details.encode(user.getInfo().getEmail()));
					hasUpdateInfoartLicense = true;
				}
			}
		}

		// When the email changed and no evaluation change already re-encoded a licence, each
		// licence is decoded with the old address and re-encoded with the new one; one that no
		// longer decodes is set to null. The hasUpdate flags skip licences already re-encoded with
		// the new email above.
		if (!hasUpdateLicense) {
			if (!member.getEmail().toLowerCase().equals(oldEmail) && user.getLicense() != null) { // Update existing
																									// license (Change
																									// email)

				LicenseCodec lCodec = new LicenseCodec();
				LicenseDetails details = lCodec.decodeDetails(oldEmail, user.getLicense());
				if (details == null) {
					user.setLicense(null);
				} else {
					user.setLicense(lCodec.encodeDetails(user.getInfo().getEmail(), details));
				}
			}
		}

		if (!hasUpdateOnlineLicense) {
			if (!member.getEmail().toLowerCase().equals(oldEmail) && user.getOnlineLicense() != null) {
				ProductLicense details = ProductLicense.decode(oldEmail, user.getOnlineLicense());
				if (details == null) {
					user.setOnlineLicense(null);
				} else {
					user.setOnlineLicense(details.encode(user.getInfo().getEmail()));
				}
			}
		}

		if (!hasUpdateFormsLicense) {
			if (!member.getEmail().toLowerCase().equals(oldEmail) && user.getFormsLicense() != null) {
				EditionLicense details = EditionLicense.decode(oldEmail, user.getFormsLicense());
				if (details == null) {
					user.setFormsLicense(null);
				} else {
					user.setFormsLicense(details.encode(user.getInfo().getEmail()));
				}
			}
		}

		if (!hasUpdateTabularLicense) {
			if (!member.getEmail().toLowerCase().equals(oldEmail) && user.getTabularLicense() != null) {
				EditionLicenseDecoder details = EditionLicenseDecoder.decodeEdition(oldEmail, user.getTabularLicense());
				if (details == null) {
					user.setTabularLicense(null);
				} else {
					user.setTabularLicense(details.encode(user.getInfo().getEmail()));
				}
			}
		}

		if (!hasUpdateInfoartLicense) {
			if (!member.getEmail().toLowerCase().equals(oldEmail) && user.getInfoartLicense() != null) {
				StandardLicense details = StandardLicense.decode(oldEmail, user.getInfoartLicense());
				if (details == null) {
					user.setInfoartLicense(null);
				} else {
					user.setInfoartLicense(details.encode(user.getInfo().getEmail()));
				}
			}
		}

		// The matrix password is bound to the email too: verifyText with the old address recovers
		// it and signText with the new one stores it again. This runs even when the email is
		// unchanged.
		if (user.getMatrixPassword() != null) {
			// just re-encrypt
			user.setMatrixPassword(
					Signatures.signText(user.getInfo().getEmail(), Signatures.verifyText(oldEmail, user.getMatrixPassword())));
		}

		AdMemberPermissionDTO pDto = member.getPermission();
		// A missing permission block is replaced by a fresh AdMemberPermissionDTO, so every
		// permission below is overwritten with that DTO's defaults rather than kept.
		if (pDto == null) {
			pDto = new AdMemberPermissionDTO();
		}

		// Permissions
		user.setCreateUser(pDto.isMemberCreate());
		user.setUpdateUser(pDto.isMemberUpdate());
		user.setDeleteUser(pDto.isMemberDelete());
		user.setManageJITWorkItems(pDto.isManageJITWorkItems());
		user.setManagePlugins(pDto.isManagePlugins());
		user.setManageTemplateProjects(pDto.isManageTemplateProjects());
		user.setManageProcessBlueprint(pDto.isManageProcessBlueprint());

		user.setCreateTWProject(pDto.isProjectCreate());
		user.setUpdateTWProject(pDto.isProjectUpdate());
		user.setDeleteTWProject(pDto.isProjectDelete());
		user.setAllowAccessLockedContent(pDto.isAccessLockedContent());
		user.setManageRefProject(pDto.isManageReferenceProject());
		user.setChangeProjectOptions(pDto.isChangeProjectOptions());
		user.setConfigProjectStereotype(pDto.isConfigureProjectStereotypes());
		user.setConfigDefaultTaggedValues(pDto.isConfigureDefaultTaggedValues());
		user.setConfigRequirements(pDto.isConfigureRequirements());
		user.setProjectManagementLookups(pDto.isConfigureProjectManagementLookups());
		user.setConfigViewpoints(pDto.isConfigureViewpoints());
		user.setBusinessRuleKeywords(pDto.isConfigureBusinessRuleKeywords());
		user.setConfigDesignPattern(pDto.isConfigureDesignPattern());
		user.setChangeDocTemplate(pDto.isConfigureDocComposerElementTemplates());
		user.setAutoMirrorModel(pDto.isConfigureAutoMirrorModelElement());
		user.setConfigUxStatus(pDto.isConfigureUserStoryStatuses());
		user.setManageTaskPoolStatus(pDto.isConfigureTaskPoolStatuses());
		user.setManageTaskTag(pDto.isConfigureTaskTag());
		user.setCustomProcessCanvas(pDto.isCustomProcessCanvas());
		user.setTwCreateTag(pDto.isTagCreate());
		user.setTwCreateBranch(pDto.isBranchCreate());
		user.setTwMergeBranch(pDto.isBranchMerge());
		user.setTwDeleteBranch(pDto.isBranchDelete());

		// Reset password
		if (password != null && password.length() > 0) {
			// The account whose email is literally Admin cannot have its password reset in
			// embedded mode; the 400 comes after other fields were applied, so the caller's
			// rollback undoes them.
			if ("Admin".equals(user.getInfo().getEmail()) && InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_EMBEDDED) {
				throw new BadRequestException("Reset admin password disabled for Local Repository.");
			}

			String sPassword = FileHasher.hash(password);
			user.setPassword(sPassword);
			user.setIsVPTSPassword(false);

			ProgressReporter.getInstance().updatePassword(user.getInfo().getEmail(), sPassword);
		}

		Map<String, String> duplicatedProject = new HashMap<>();
		List<VPUser_TWProject> depProjects = new ArrayList<>();
		// Links whose project is gone are left out of the sync input because getStoredKey and
		// removeItem dereference the project.
		VPUser_TWProject[] vPUser_TWProjects = user.vPUser_TWProject.toArray();
		List<VPUser_TWProject> list = new ArrayList<>(vPUser_TWProjects.length);
		for (VPUser_TWProject vp : vPUser_TWProjects) {
			if (vp.gettWProject() != null) {
				list.add(vp);
			}
		}
		vPUser_TWProjects = list.toArray(new VPUser_TWProject[list.size()]);
		// Removal is explicit: removeItem below detaches a link only when its project's TwId is in
		// removedProjectsTwId, so a project merely absent from getProjects keeps its link.
		List<String> removedIds = member.getRemovedProjectsTwId() != null
				? Arrays.asList(member.getRemovedProjectsTwId())
				: new ArrayList<String>(0);
		// ListSyncHelper pairs stored links and requested DTOs by TwId through getStoredKey and
		// getRequestedKey and reports differences through createItem and removeItem.
		ListSyncHelper.sync(vPUser_TWProjects, Arrays.asList(member.getProjects()), new ListSyncHelper.ACListener<VPUser_TWProject, AdAccessProjectDTO>() {

			@Override
			public void createItem(AdAccessProjectDTO from) throws PersistentException {
				TWProjectCriteria crit = new TWProjectCriteria();
				crit.TwId.eq(from.getTwId());

				TWProject proj = crit.uniqueTWProject();

				// An unknown TwId is ignored rather than rejected.
				if (proj != null) {
					VPUser_TWProject vp_twp = VPUser_TWProjectDAO.createVPUser_TWProject();
					vp_twp.settWProject(proj);
					user.vPUser_TWProject.add(vp_twp);
					depProjects.add(vp_twp);

					duplicatedProject.put(proj.getTwId(), proj.getName());
				}
			}

			@Override
			public void removeItem(VPUser_TWProject to) {
				if (removedIds.contains(to.gettWProject().getTwId())) {
					user.vPUser_TWProject.remove(to);
				}
			}

			@Override
			public String getRequestedKey(AdAccessProjectDTO from) {
				return from.getTwId();
			}

			@Override
			public String getStoredKey(VPUser_TWProject to) {
				return to.gettWProject().getTwId();
			}
		});

		// Groups follow the same rules: membership is added for a requested TwId that resolves to
		// a group and removed only when listed in removedGroupsTwId.
		List<String> removedGroupIds = member.getRemovedGroupsTwId() != null
				? Arrays.asList(member.getRemovedGroupsTwId())
				: new ArrayList<String>(0);
		ListSyncHelper.sync(user.groups.toArray(), Arrays.asList(member.getGroups()), new ListSyncHelper.ACListener<VPUserGroup, AdGroupBasicDTO>() {

			@Override
			public void createItem(AdGroupBasicDTO from) throws PersistentException {
				VPUserGroupCriteria ugcrit = new VPUserGroupCriteria();
				ugcrit.TwId.eq(from.getTwId());
				VPUserGroup ug = ugcrit.uniqueVPUserGroup();

				if (ug != null) {
					user.groups.add(ug);
				}
			}

			@Override
			public void removeItem(VPUserGroup to) {
				if (removedGroupIds.contains(to.getTwId())) {
					user.groups.remove(to);
				}
			}

			@Override
			public String getRequestedKey(AdGroupBasicDTO from) {
				return from.getTwId();
			}

			@Override
			public String getStoredKey(VPUserGroup to) {
				return to.getTwId();
			}

		});
		// The active state flipped: collect every project the member reaches directly or through a
		// group, then notify ProjectTaskScheduler, the UeXceler project resource and
		// ScClientController according to which features each project has on.
		if (activeChanged) {
			TWProjectCriteria twProjectCriteria = new TWProjectCriteria();
			TWProjectDetachedCriteria userCriteria = new TWProjectDetachedCriteria();
			// Two subqueries of project ids, one through direct links and one through group
			// membership, are joined with OR, so a project reached both ways appears once.
			userCriteria.createVPUser_TWProjectCriteria().vPUserId.eq(user.getId());
			userCriteria.setProjection(Projections.property("projectId"));

			TWProjectDetachedCriteria userGroupCriteria = new TWProjectDetachedCriteria();
			userGroupCriteria.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().Id
					.eq(user.getId());
			userGroupCriteria.setProjection(Projections.property("projectId"));

			twProjectCriteria.add(Restrictions.disjunction()
					.add(Subqueries.propertyIn("projectId", userCriteria.getDetachedCriteria()))
					.add(Subqueries.propertyIn("projectId", userGroupCriteria.getDetachedCriteria())));
			// Row layout read below by index: 0 TwId, 1 projectId, 2 Tasifier flag, 3 UeXceler
			// flag, 4 scrum flag.
			twProjectCriteria.setProjection(Projections.projectionList().add(Projections.property("TwId"))
					.add(Projections.property("projectId")).add(Projections.property("Tasifier"))
					.add(Projections.property("UeXceler")).add(Projections.property("scrum")));

			List<Object[]> result = twProjectCriteria.list();
			List<Integer> taskSchedulerIds = new ArrayList<>();
			List<String> uexcelerTwIds = new ArrayList<>();
			List<Integer> scrumProjectIds = new ArrayList<>();
			// Tasifier projects are collected by projectId, UeXceler projects by TwId, scrum
			// projects by projectId; one project can land in several lists.
			for (Object[] o : result) {
				if (((Boolean) o[2]))
					taskSchedulerIds.add(((Number) o[1]).intValue());
				if (((Boolean) o[3]))
					uexcelerTwIds.add((String) o[0]);
				if (((Boolean) o[4]))
					scrumProjectIds.add(((Number) o[1]).intValue());
			}

			// Both branches make the same calls; only the flag passed to memberProjectChanged
			// differs, true after activation and false after deactivation.
			if (user.getTwActive()) {

				if (taskSchedulerIds.isEmpty() == false) {
					ProjectTaskScheduler scheduler = new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null);
					scheduler.schedule(taskSchedulerIds.toArray(new Integer[taskSchedulerIds.size()]));
				}
				if (uexcelerTwIds.isEmpty() == false) {
					com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
							user.getInfo().getUserInfoId(), true,
							uexcelerTwIds.toArray(new String[uexcelerTwIds.size()]));
				}
				if (scrumProjectIds.isEmpty() == false) {
					for (Integer projectInfoId : scrumProjectIds) {
						ScClientController.instance().projectMemberChanged(projectInfoId);
					}
				}
			} else {
				if (taskSchedulerIds.isEmpty() == false) {
					ProjectTaskScheduler scheduler = new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null);
					scheduler.schedule(taskSchedulerIds.toArray(new Integer[taskSchedulerIds.size()]));
				}
				if (uexcelerTwIds.isEmpty() == false) {
					com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
							user.getInfo().getUserInfoId(), false,
							uexcelerTwIds.toArray(new String[uexcelerTwIds.size()]));
				}
				if (scrumProjectIds.isEmpty() == false) {
					for (Integer projectInfoId : scrumProjectIds) {
						ScClientController.instance().projectMemberChanged(projectInfoId);
					}
				}
			}
		}

		// When the editor changed their own online, forms or tabular evaluation edition, the
		// session is rebuilt to carry the new licence; infoart and main-licence changes do not
		// trigger this.
		if (hasUpdateOnlineLicense || hasUpdateFormsLicense || hasUpdateTabularLicense) {
			int userId = LoginSessionHelper.getUserInfoId(request.getSession());
			if (user.getInfo().getUserInfoId() == userId) {
				LoginServlet.initSession(user, request, false);
			}
		}

		// An email change is forwarded to ProgressReporter with the address as sent, without
		// lower-casing.
		if (!member.getEmail().toLowerCase().equals(oldEmail)) {
			ProgressReporter.getInstance().changeEmail(oldEmail, member.getEmail());
		}
		// Disk usage is recorded only for a non-zero converted quota, which comes from
		// createMember; saveMember passes 0.
		if (quota != 0 && InstanceConfig.isCloudOrEmbedded())
			InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsage(quota, true);
	}

	/**
	 * Sends invitation mails to the addresses carried in each DTO's id field; any logged-in user
	 * may call it. Every domain is checked against the organisation's allowed domains before
	 * anything is sent, so one bad address aborts the whole batch.
	 */
	@PUT
	@Path("/invite")
	@Consumes({ MediaType.APPLICATION_JSON })
	public void inviteUsers(AdKeyStringValueDTO[] emails) {
		checkLogin(request, RoleType.User);

		if (!MailSender.isConfigured()) {
			throw new BadRequestException("Please configure mail server");
		}

		for (AdKeyStringValueDTO email : emails) {
			if (InstanceConfig.isEmailAllowed(email.getId()) == false)
				throw new BadRequestException(
						"Invalid email domain for one or more email addresses, invitation aborted. Please make sure the emails are within: "
								+ InstanceConfig.getCurrentOrganization().getRestrictedEmailDomains());
		}
		// Every failure here, including the timeout, becomes 400 with the exception's message, or
		// a generic message when that is blank.
		try {
			// The sender is loaded from the session's VPUser id, not a userInfoId.
			VPUser sender = VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession()));

			// Send the email in a separate task with a 30 second timeout
			TaskResult result = new TaskResult(30 * 1000) {

				@Override
				public boolean process() throws Throwable {
					InviteResource.sendInviteMail(sender, emails);
					return true;
				}
			}.start();

			if (result.getError() != null) {
				throw result.getError();

			} else if (!result.isSuccess()) {
				throw new InternalServerErrorException("Sending email timeout");
			}

			// The persistence session is closed only after a successful send.
			VPServerDesignPersistentManager.instance().getSession().close();
		} catch (Throwable ex) {
			Log2.logException(ex);

			String msg = ex.getMessage();
			if (msg == null || msg.trim().length() == 0)
				msg = "Failed to invite user(s).";
			throw new BadRequestException(msg);
		}
	}

	/**
	 * Lists all active members without paging, with the same LDAP rule as listMembers, and when
	 * showGroup is set appends active groups as entries flagged as groups, passing PAGE_SIZE as
	 * the group query's size argument. Only login is required.
	 */
	@GET
	@Path("/active")
	@Produces({ MediaType.APPLICATION_JSON })
	public AdMemberBasicDTO[] listActiveMembers(@QueryParam("showGroup") boolean showGroup)
			throws PersistentException {
		checkLogin(request, false);

		Boolean ldap = TeamworkServerSetup.getModule().getLdapAuthentication();
		boolean isLdapEnabled = (ldap != null && ldap == true) || LdapEnabledCheck.isEnabled();

		List<AdMemberBasicDTO> list = new ArrayList<>();
		VPUserCriteria crit = createListUserCriteria(true, isLdapEnabled, null, null, null);
		VPUser[] users = crit.listVPUser();

		for (VPUser u : users) {
			AdMemberBasicDTO mem = toBasicDto(u);
			list.add(mem);
		}

		if (showGroup) {
			VPUserGroupCriteria groupCrit = AdGroupResource.createListGroupCriteria(true, isLdapEnabled, null,
					PAGE_SIZE, null);
			VPUserGroup[] userGroups = groupCrit.listVPUserGroup();
			for (VPUserGroup g : userGroups) {
				AdMemberBasicDTO group = groupToBasicDto(g);
				list.add(group);
			}
		}

		return list.toArray(new AdMemberBasicDTO[list.size()]);
	}

	/**
	 * Streams a member's photo as PNG, scaled by UeXcelerClient to the requested width, 48 by
	 * default. The image goes straight to the servlet output stream, which is closed before the
	 * empty 200 response is built.
	 */
	@GET
	@Path("/{memberId}/photo")
	@Produces({ "image/png" })
	public Response downloadMemberPhoto(@Context HttpServletResponse resp, @PathParam("memberId") int userInfoId,
			@QueryParam("width") @DefaultValue("48") int imageWidth) throws IOException, PersistentException {
		checkLogin(request, false);
		BufferedImage image = UeXcelerClient.getMemberPhoto(userInfoId, imageWidth);
		OutputStream output = resp.getOutputStream();
		ImageIO.write(image, "png", output);
		output.close();
		return Response.ok().build();
	}

	/**
	 * Updates the caller's own profile through LoginServlet.updateUserProfile: name, existing and
	 * new password, and an upload id. The account id comes from the session, never from the form.
	 * updateUserProfile returns an error message or null; a message becomes 400, so the method
	 * returns true whenever it returns.
	 */
	@PUT
	@Path("/profile")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public boolean updateProfile(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@FormParam("name") String name, @FormParam("existingPassword") String password,
			@FormParam("newPassword") String rePassword, @FormParam("uploadFileId") String uploadFileId) {
		// this.request is the injected field; the parameter of the same name shadows it and is
		// what updateUserProfile receives with the response.
		checkLogin(this.request, false);

		String result = LoginServlet.updateUserProfile(request, response,
				LoginSessionHelper.getUserInfoId(this.request.getSession()), name, null, password, rePassword,
				uploadFileId, null);
		if (result != null)
			throw new BadRequestException(result);

		return result == null;
	}

	/**
	 * Deletes temporary uploads named in the body from the caller's upload folder; a failure on
	 * one name does not stop the rest, and the result is false if any failed.
	 */
	@DELETE
	@Path("/attachment")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public boolean removeUploadedFile(String[] temporaryFileNames) {
		checkLogin(request, false);

		boolean success = true;
		// An empty array gives true.
		for (String filename : temporaryFileNames) {
			if (!deleteUploadedFile(filename)) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Builds the encrypted request for the remote licence service: a JSON array with one entry per
	 * relevant licence of the listed users, or of every TwActive user when userIds is null. When
	 * the maps are given, each decoded licence is stored as key with its user, so
	 * applyLicenseResponse can match answers back and find users without one. Returns null when no
	 * entry was produced.
	 */
	public static String getUpdateLicenseRequestStringImpl(Key key, int[] userIds,
			Map<LicenseDetails, VPUser> licenseMap, Map<ProductLicense, VPUser> onlineLicenseMap)
			throws PersistentException {
		LicenseCodec codec = new LicenseCodec();

		JsonArray users = new JsonArray();
		VPUserCriteria crit = new VPUserCriteria();
		// userIds are VPUser ids here, unlike the userInfoIds in the REST paths.
		if (userIds != null)
			crit.Id.in(userIds);
		else
			crit.TwActive.eq(true);

		for (VPUser user : crit.listVPUser()) {
			if (user.getLicense() != null) {
				LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
				// Main licences with edition code 2 or lower (Community is 2 in the mappings
				// above) are left out of the request.
				if (details != null && details.getEdition() > 2) {
					// Entry per licence type: 2 becomes academic only when the licence holds an
					// email, 3 singleseat, 4 floating keyed by serial number, 5 subscription; type
					// 1 and any other value add nothing.
					switch (details.getType()) {
					case 2:
						if (details.getEmail() != null && details.getEmail().length() > 0) {
							JsonObject userInfo = new JsonObject();
							userInfo.addProperty("type", "academic");
							userInfo.addProperty("activationcode", details.getActivationCode());
							userInfo.addProperty("email", details.getEmail());
							users.add(userInfo);

							if (licenseMap != null) {
								licenseMap.put(details, user);
							}
						}
						break;
					case 3:
						JsonObject userInfo = new JsonObject();
						userInfo.addProperty("type", "singleseat");
						userInfo.addProperty("activationcode", details.getActivationCode());
						userInfo.addProperty("email", details.getEmail());
						users.add(userInfo);

						if (licenseMap != null) {
							licenseMap.put(details, user);
						}
						break;
					case 4:
						userInfo = new JsonObject();
						userInfo.addProperty("type", "floating");
						userInfo.addProperty("serialNumber", details.getSerialNumber());
						users.add(userInfo);

						if (licenseMap != null) {
							licenseMap.put(details, user);
						}
						break;
					case 5:
						userInfo = new JsonObject();
						userInfo.addProperty("type", "subscription");
						userInfo.addProperty("email", details.getEmail());
						users.add(userInfo);

						if (licenseMap != null) {
							licenseMap.put(details, user);
						}
						break;
					default:
						break;
					}
				}
			}

			// A user with neither an online nor a main licence gets a new record with edition 0
			// and expiry now, so it is still listed if hasEdition accepts it; that record, not a
			// stored value, becomes the map key.
			ProductLicense onlineDetails = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
			if (onlineDetails == null && user.getLicense() == null) {
				onlineDetails = new ProductLicense();
				onlineDetails.setEdition(0);
				onlineDetails.setEmail(user.getInfo().getEmail());
				onlineDetails.setEvaluation(false);
				onlineDetails.setExpiryDate(System.currentTimeMillis());
			}
			if ((onlineDetails != null && onlineDetails.hasEdition())) {
				// The primary cloud organisation sends app_online entries with the stored email
				// and the member's name; others send online entries with the email held inside the
				// licence.
				if (InstanceConfig.isCloudPrimaryOrg()) {
					JsonObject userInfo = new JsonObject();
					userInfo.addProperty("domain", InstanceConfig.getCurrentOrganization().getDomain());
					userInfo.addProperty("type", "app_online");
					userInfo.addProperty("email", user.getInfo().getEmail());
					userInfo.addProperty("name", user.getInfo().getName());
					users.add(userInfo);

					if (onlineLicenseMap != null) {
						onlineLicenseMap.put(onlineDetails, user);
					}
				} else {
					JsonObject userInfo = new JsonObject();
					userInfo.addProperty("type", "online");
					userInfo.addProperty("email", onlineDetails.getEmail());
					userInfo.addProperty("domain", InstanceConfig.getCurrentOrganization().getDomain());
					users.add(userInfo);

					if (onlineLicenseMap != null) {
						onlineLicenseMap.put(onlineDetails, user);
					}
				}
			}
		}

		if (users.size() == 0)
			return null;

		// The whole array is encrypted with the given key as one string.
		return new Decryptor().encrypt(users.toString(), key);
	}

	/**
	 * Applies a licence response obtained outside this server. The request is rebuilt for every
	 * TwActive user only to refill the two maps, and its string is discarded. Users whose licences
	 * no entry matches are cleaned up as in the online path.
	 */
	@PUT
	@Path("/update-license/offline")
	@Consumes({ MediaType.APPLICATION_JSON })
	public void updateLicenseByOffline(String responseSS) throws PersistentException {
		checkLogin(request, RoleType.Manager);

		if (responseSS == null || responseSS.length() == 0) {
			throw new BadRequestException("Please input response.");
		}

		Map<LicenseDetails, VPUser> licenseMap = new HashMap<>();
		Map<ProductLicense, VPUser> onlineLicenseMap = new HashMap<>();
		getUpdateLicenseRequestStringImpl(KeyStore.LICENSE_KEY, null, licenseMap, onlineLicenseMap);
		applyLicenseResponse(KeyStore.LICENSE_KEY, responseSS, licenseMap, onlineLicenseMap);
	}

	/**
	 * Decrypts the service's answer and applies each entry to the licences it matches, then cleans
	 * up users the answer did not cover and extends the instance's expiry. Online entries match by
	 * email ignoring case; other entries match floating licences by serial number and the rest by
	 * email. Matched users are saved and made active.
	 */
	private static void applyLicenseResponse(Key key, String responseSS, Map<LicenseDetails, VPUser> licenseMap,
			Map<ProductLicense, VPUser> onlineLicenseMap) throws PersistentException {
		Decryptor decryptor = new Decryptor();
		String result = decryptor.decrypt(responseSS, key);
		if (result == null || result.length() == 0)
			throw new BadRequestException("Invalid Data.");

		LicenseCodec codec = new LicenseCodec();

		// Each user starts as unmatched and is removed by any matching entry; whoever remains is
		// treated as holding an invalid licence at the end.
		Set<VPUser> unupdated = new HashSet<>(licenseMap.values());
		Set<VPUser> unupdatedOnline = new HashSet<>(onlineLicenseMap.values());
		Long expiry = null;
		JsonArray array = new JsonParser().parse(result).getAsJsonArray();
		for (Iterator<JsonElement> iterator = array.iterator(); iterator.hasNext();) {
			JsonElement element = iterator.next();
			JsonObject obj = element.getAsJsonObject();
			String type = obj.get("type").getAsString();
			// Types online and app_online are matched against the online map; any other type
			// against the main-licence map.
			if ("online".equals(type) || "app_online".equals(type)) {
				for (Map.Entry<ProductLicense, VPUser> entry : onlineLicenseMap.entrySet()) {
					ProductLicense details = entry.getKey();
					if (obj.get("email").getAsString().equalsIgnoreCase(details.getEmail())) {
						VPUser user = entry.getValue();
						unupdatedOnline.remove(user);
						String endDate = obj.get("endDate").getAsString();
						String edition = obj.get("edition").getAsString();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						try {
							// Online end dates are parsed as the start of the given day and one
							// day (86,400,000 ms) is added, so the licence covers that whole day;
							// main-licence dates below get no extra day.
							long time = format.parse(endDate).getTime() + 86400000L;
							// expiry tracks the latest end date over all matched entries of both
							// kinds.
							if (expiry == null) {
								expiry = time;
							} else {
								expiry = Math.max(expiry, time);
							}
							details.setExpiryDate(time);
						} catch (ParseException e) {
							// An unparseable date keeps the old expiry, but the edition below is
							// still applied.
							Log2.logException(e);
						}

						// details is the map key itself, so the updated object is what gets
						// re-encoded with the user's current email.
						details.setEdition(edition);
						details.setEvaluation(false);
						user.setOnlineLicense(details.encode(user.getInfo().getEmail()));
						// A matched licence reactivates both the info record and the Teamwork
						// flag.
						if (user.getInfo().getActive() == false)
							user.getInfo().setActive(true);
						if (user.getTwActive() == false) {
							user.setTwActive(true);
						}

						VPUserDAO.save(user);
					}
				}
			} else {
				// One entry may match several licences sharing an email or serial number; each
				// match is updated and saved.
				for (Map.Entry<LicenseDetails, VPUser> entry : licenseMap.entrySet()) {
					LicenseDetails details = entry.getKey();

					boolean match = false;
					if ("floating".equals(type)) {
						match = obj.get("serialNumber").getAsString().equals(details.getSerialNumber());
					} else {
						match = obj.get("email").getAsString().equalsIgnoreCase(details.getEmail());
					}

					if (match) {
						VPUser user = entry.getValue();
						unupdated.remove(user);
						String endDate = obj.get("endDate").getAsString();
						String edition = obj.get("edition").getAsString();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						try {
							long time = format.parse(endDate).getTime();
							if (expiry == null) {
								expiry = time;
							} else {
								expiry = Math.max(expiry, time);
							}
							details.setExpiryDate(time);
						} catch (ParseException e) {
							Log2.logException(e);
						}

						// Edition names map to the same codes as in updateMember; an unrecognised
						// name leaves the edition unchanged.
						if ("Enterprise Edition".equals(edition)) {
							details.setEdition(14);
						} else if ("Professional Edition".equals(edition)) {
							details.setEdition(12);
						} else if ("Standard Edition".equals(edition)) {
							details.setEdition(7);
						} else if ("Modeler Edition".equals(edition)) {
							details.setEdition(5);
						} else if ("Community Edition".equals(edition)) {
							details.setEdition(2);
						}
						user.setLicense(codec.encodeDetails(user.getInfo().getEmail(), details));
						if (user.getInfo().getActive() == false)
							user.getInfo().setActive(true);
						if (user.getTwActive() == false) {
							user.setTwActive(true);
						}

						VPUserDAO.save(user);
					}
				}
			}
		}

		// Users with a main licence that no entry matched lose it entirely.
		if (unupdated != null) { // Clear invalid license
			for (VPUser u : unupdated) {
				Log2.warn("Invalid license for user: " + u.getInfo().getEmail() + " (" + u.getId() + ")");
				u.setLicense(null);
				VPUserDAO.save(u);
			}
		}

		// Online licences with no match are reset to edition 0 with no expiry and no evaluation;
		// ones already at edition 0 are skipped, and a warning is logged only when a real edition
		// is lost. A stored value that does not decode is replaced by a new record stamped with
		// the current time.
		if (unupdatedOnline != null) { // Clear invalid license
			for (VPUser u : unupdatedOnline) {
				ProductLicense exist = ProductLicense.decode(u.getInfo().getEmail(), u.getOnlineLicense());
				if (exist != null && exist.getEdition() == 0) {
					continue;
				}

				if (exist == null) {
					exist = new ProductLicense();
					exist.setCreatedAt(System.currentTimeMillis());
				} else {
					Log2.warn("Invalid online license for user: " + u.getInfo().getEmail() + " (" + u.getId()
							+ "), Original edition: " + exist.getEdition());
				}
				exist.setEdition(0);
				exist.setEmail(u.getInfo().getEmail());
				exist.setEvaluation(false);
				exist.setExpiryDate((Long) null);
				u.setOnlineLicense(exist.encode(u.getInfo().getEmail()));
				VPUserDAO.save(u);
			}
		}

		// The instance expiry becomes the latest matched date plus 7,776,000,000 ms (90 days);
		// with no parsed dates it is left alone.
		if (expiry != null) {
			InstanceConfig.extendExpiry(expiry.longValue() + 7776000000L);
		}
	}

	/**
	 * Manager-only trigger for a licence refresh of every TwActive user.
	 */
	@PUT
	@Path("/update-license")
	@Consumes({ MediaType.APPLICATION_JSON })
	public void updateLicense() throws PersistentException {
		checkLogin(request, RoleType.Manager);
		updateLicenseImpl(null);
	}

	/**
	 * Switches a member's licence state through UserManager and answers in plain text, or
	 * redirects to r when given. member -1 means the caller; any other id needs the Update user
	 * right. The first true flag picks the action, in the order vp, form, tabular, infoart; with
	 * none set the online licence is refreshed.
	 */
	@GET
	@Path("/eval-edition")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN })
	public String updateLicense(@Context HttpServletResponse resp, @QueryParam("member") int userInfoId,
			@QueryParam("vp") @DefaultValue("false") boolean ev, @QueryParam("form") @DefaultValue("false") boolean f,
			@QueryParam("tabular") @DefaultValue("false") boolean t,
			@QueryParam("infoart") @DefaultValue("false") boolean ia, @QueryParam("r") String redirect)
			throws PersistentException, IOException {
		// A shared-user session without its own member id is redirected to its base URL first, and
		// nothing else runs.
		if (MemberResource.redirectSharedUser(request, resp))
			return null;

		checkLogin(request, false);

		boolean self = userInfoId == -1;
		if (!self) {
			checkTeamwork(request, "Update user");
		}

		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			if (self)
				userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
			VPUser user = findUserById(userInfoId);
			if (user == null) {
				throw new NotFoundException("VPUser #" + userInfoId);
			}

			if (ev) {
				UserManager.assignEvaluationLicense(user);
			} else if (f) {
				UserManager.renewLicense(user);
			} else if (t) {
				UserManager.renewOnlineLicense(user);
			} else if (ia) {
				UserManager.resetOnlineLicense(user);
			} else {
				UserManager.refreshOnlineLicense(user);
			}

			VPUserDAO.save(user);

			// The caller's session is rebuilt before commit so it carries the changed licence.
			if (self)
				LoginServlet.initSession(user, request, false);

			transaction.commit();
		} catch (PersistentException e) {
			// Only persistence errors are caught here, rolled back and rethrown.
			if (transaction != null)
				transaction.rollback();
			throw e;
		}

		if (redirect != null)
			resp.sendRedirect(redirect);

		return "Switched to evaluation. You can close this window.";
	}

	/**
	 * Redirects and returns true when the session has no member id (-1) but a SharedUserSession
	 * with a base URL; the request URI's leading slash is dropped because it is appended directly
	 * to the base URL, and the query string is kept. Otherwise returns false and callers go on
	 * normally.
	 */
	public static boolean redirectSharedUser(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		if (LoginSessionHelper.getUserInfoId(request.getSession()) == -1) {
			String userEndpoint = new SharedUserSession(request.getSession()).getBaseUrl();
			if (userEndpoint != null) {
				String query = request.getQueryString();
				resp.sendRedirect(userEndpoint + request.getRequestURI().substring(1)
						+ (query == null ? "" : ("?" + query)));
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the caller's online evaluation: the evaluation flag is cleared, and if the paid edition
	 * is 0 or less or already expired, edition becomes 0 with no expiry; a valid paid edition is
	 * kept. The session is rebuilt and the answer is plain text or a redirect to r.
	 */
	@GET
	@Path("/downgrade-express")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN })
	public String downgradeExpress(@Context HttpServletResponse resp, @QueryParam("r") String redirect)
			throws PersistentException, IOException {
		if (MemberResource.redirectSharedUser(request, resp))
			return null;

		checkLogin(request, false);

		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			int userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
			VPUser user = findUserById(userInfoId);
			if (user == null) {
				throw new NotFoundException("VPUser #" + userInfoId);
			}

			// An online licence that does not decode is refused with 400.
			ProductLicense pl = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
			if (pl == null)
				throw new BadRequestException("No license.");

			pl.setEvaluation(false);
			if (pl.getEdition() <= 0
					|| (pl.getExpiryDate() != null && pl.getExpiryDate() < System.currentTimeMillis())) {
				pl.setEdition(0);
				pl.setExpiryDate((Long) null);
			}
			user.setOnlineLicense(pl.encode(user.getInfo().getEmail()));

			VPUserDAO.save(user);

			LoginServlet.initSession(user, request, false);

			transaction.commit();
		} catch (PersistentException e) {
			if (transaction != null)
				transaction.rollback();
			throw e;
		}

		if (redirect != null)
			resp.sendRedirect(redirect);

		return "Switched to express";
	}

	/**
	 * Selects which licence field subscribe reads and which cart action it sends.
	 */
	enum ProductType {
		Vp, Forms, Tabular, Infoart, Online;
	}

	/**
	 * Redirects to an external purchase page for a set of members. Organisations of type 2 go
	 * straight to a shop page; otherwise the members and their current licence for the chosen
	 * product are described as JSON, encrypted with the cart key and sent to the cart, or the
	 * caller is sent to a pricing page.
	 */
	@GET
	@Path("/license/{action}")
	public String subscribe(@Context HttpServletResponse resp, @PathParam("action") String action,
			@QueryParam("members") String members, @QueryParam("edition") String edition,
			@QueryParam("product") String tempProduct,
			@QueryParam("month") String targetTimePeriod)
			throws PersistentException, IOException {
		if (InstanceConfig.getCurrentOrganization().getType() != null
				&& InstanceConfig.getCurrentOrganization().getType().shortValue() == 2) {
			// Product code and edition are concatenated into one product parameter; month is added
			// only when given.
			resp.sendRedirect("https://www.vendor.example/shop/addtocart.jsp?product=" + tempProduct + edition
					+ "&plan=1y" + (targetTimePeriod == null ? "" : "&month=" + targetTimePeriod));
			return "";
		}

		ProductType productType;
		if ("fm".equals(tempProduct)) {
			productType = ProductType.Forms;
		} else if ("tab".equals(tempProduct)) {
			productType = ProductType.Tabular;
		} else if ("vpo".equals(tempProduct)) {
			productType = ProductType.Online;
		} else if ("ia".equals(tempProduct)) {
			productType = ProductType.Infoart;
		} else {
			// Unknown or missing product codes fall back to the main product, or to Online when
			// the instance mode is 1 and AccessChecker reports an online edition.
			boolean cloud = false;
			if (InstanceConfig.getInstance().getMode() == 1) {
				cloud = AccessChecker.getInstance().isOnlineEdition();
			} else {
				cloud = false;
			}
			productType = cloud ? ProductType.Online : ProductType.Vp;
		}

		List<VPUser> userList = new ArrayList<VPUser>();
		// For add, every active member without a current paid licence for the product is a
		// candidate. For the main licence that means no decodable licence, an evaluation (type 1),
		// an expired one, or one whose version sorts before VersionConstants.VERSION under
		// Collator.compare.
		if ("add".equals(action)) { // Add new users
			VPUserCriteria crit = new VPUserCriteria();
			crit.TwActive.eq(true);
			crit.createInfoCriteria().active.eq(true);
			VPUser[] users = crit.listVPUser();
			switch (productType) {
			case Vp:
				for (VPUser user : users) {
					LicenseDetails details = new LicenseCodec().decodeDetails(user.getInfo().getEmail(),
							user.getLicense());
					if (details == null) {
						userList.add(user);
					} else if (details.getType() == 1
							|| details.getExpiryDate() < System.currentTimeMillis()
							|| Collator.compare(details.getVersion(), VersionConstants.VERSION) < 0) {
						userList.add(user);
					}
				}
				break;
			case Forms:
				// The other products count as unpaid when the licence is missing or undecodable,
				// has no edition, is an evaluation, is expired, or has an edition of 0 or less.
				for (VPUser user : users) {
					if (user.getFormsLicense() == null) {
						userList.add(user);
					} else {
						EditionLicense details = EditionLicense.decode(user.getInfo().getEmail(),
								user.getFormsLicense());
						if (details == null || details.hasEdition() == false
								|| details.isEvaluation() || details.isExpired() || details.getEdition() <= 0) {
							userList.add(user);
						}
					}
				}
				break;
			case Tabular:
				for (VPUser user : users) {
					if (user.getTabularLicense() == null) {
						userList.add(user);
					} else {
						EditionLicenseDecoder details = EditionLicenseDecoder.decodeEdition(user.getInfo().getEmail(),
								user.getTabularLicense());
						if (details == null || details.hasEdition() == false
								|| details.isEvaluation() || details.isExpired() || details.getEdition() <= 0) {
							userList.add(user);
						}
					}
				}
				break;
			case Infoart:
				for (VPUser user : users) {
					if (user.getInfoartLicense() == null) {
						userList.add(user);
					} else {
						StandardLicense details = StandardLicense.decode(user.getInfo().getEmail(),
								user.getInfoartLicense());
						if (details == null || details.hasEdition() == false || details.isEvaluation()
								|| details.isExpired() || details.getEdition() <= 0) {
							userList.add(user);
						}
					}
				}
				break;
			case Online:
				for (VPUser user : users) {
					if (user.getOnlineLicense() == null) {
						userList.add(user);
					} else {
						ProductLicense details = ProductLicense.decode(user.getInfo().getEmail(),
								user.getOnlineLicense());
						if (details == null || details.hasEdition() == false || details.isEvaluation()
								|| details.isExpired() || details.getEdition() <= 0) {
							userList.add(user);
						}
					}
				}
				break;
			default:
				break;
			}
		} else { // For a specific user
			int[] ids;
			// Otherwise members lists userInfoIds separated by commas, with -1 standing for the
			// caller; a non-numeric part makes Integer.parseInt throw.
			if ("-1".equals(members)) { // Quick subscribe with current user
				ids = new int[] { LoginSessionHelper.getUserInfoId(request.getSession()) };
			} else {
				String[] memberIds = members.split(",");
				ids = new int[memberIds.length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = Integer.parseInt(memberIds[i]);
				}
			}
			VPUserCriteria crit = new VPUserCriteria();
			crit.createInfoCriteria().userInfoId.in(ids);
			VPUser[] users = crit.listVPUser();

			for (VPUser user : users) {
				userList.add(user);
			}
		}

		String domain = InstanceConfig.getCurrentOrganization().getDomain();
		JsonObject json = new JsonObject();
		json.addProperty("vposDomain", domain);

		// The customer name comes from the first manager found (one row at most) and the contact
		// email from instance config; both are optional in the JSON.
		VPUserCriteria crit = new VPUserCriteria();
		crit.managerRole.eq(true);
		crit.setMaxResults(1);

		VPUser manager = crit.uniqueVPUser();
		if (manager != null) {
			json.addProperty("customerName", manager.getInfo().getName());
		}

		String contactEmail = InstanceConfig.getCsContactEmail();
		if (contactEmail != null)
			json.addProperty("customerEmail", contactEmail);

		if (edition != null)
			json.addProperty("targetEdition", edition);

		if (targetTimePeriod != null)
			json.addProperty("month", targetTimePeriod);

		JsonArray array = new JsonArray();
		json.add("licensee", array);
		for (VPUser user : userList) {
			JsonObject userJson = new JsonObject();
			userJson.addProperty("name", user.getInfo().getName());
			String email = user.getInfo().getEmail();
			// Each licensee takes its email from the decoded licence when there is one, so the
			// service sees the address the licence holds, and an edition name only while that
			// licence is unexpired.
			switch (productType) {
			case Forms:
				EditionLicense details2 = EditionLicense.decode(email, user.getFormsLicense());
				if (details2 != null) {
					email = details2.getEmail(); // Sync with CS
					if (details2.getExpiryDate() != null && details2.getExpiryDate() > System.currentTimeMillis()) {
						userJson.addProperty("edition", EditionNames.basicEditionName(details2.getEdition()));
					}
				}
				break;
			case Tabular:
				EditionLicenseDecoder details4 = EditionLicenseDecoder.decodeEdition(email, user.getTabularLicense());
				if (details4 != null) {
					email = details4.getEmail(); // Sync with CS
					if (details4.getExpiryDate() != null && details4.getExpiryDate() > System.currentTimeMillis()) {
						userJson.addProperty("edition", EditionNames.basicEditionName(details4.getEdition()));
					}
				}
				break;
			case Infoart:
				StandardLicense details3 = StandardLicense.decode(email, user.getInfoartLicense());
				if (details3 != null) {
					email = details3.getEmail(); // Sync with CS
					if (details3.getExpiryDate() != null && details3.getExpiryDate() > System.currentTimeMillis()) {
						userJson.addProperty("edition", EditionNames.standardEditionName(details3.getEdition()));
					}
				}
				break;
			case Online:
				ProductLicense details = ProductLicense.decode(email, user.getOnlineLicense());
				if (details != null) {
					email = details.getEmail(); // Sync with CS
					if (details.getExpiryDate() != null && details.getExpiryDate() > System.currentTimeMillis()) {
						userJson.addProperty("edition", EditionNames.onlineEditionName(details.getEdition()));
					}
				}
				break;
			default:
				// For the main licence a null value is not decoded at all; the other products pass
				// their possibly null field to decode.
				LicenseCodec lCodec = new LicenseCodec();
				LicenseDetails details5 = user.getLicense() == null ? null
						: lCodec.decodeDetails(email, user.getLicense());
				if (details5 != null) {
					email = details5.getEmail(); // Sync with CS
					if (details5.getExpiryDate() > System.currentTimeMillis()) {
						userJson.addProperty("edition", EditionNames.toEditionName(details5.getEdition()));
					}
				}
				break;
			}
			userJson.addProperty("email", email); // Sync the email because user may change it in Workspace
			array.add(userJson);
		}

		String chartServer = json.toString();

		// Encrypt
		String url;
		// The payload is encrypted with the cart key and URL-encoded only when placed into the
		// cart URL.
		url = new Decryptor().encrypt(chartServer, KeyStore.CART_KEY);
		String actionCs;
		// Cart action per product; Online and the main product distinguish a new subscription for
		// add from a change.
		switch (productType) {
		case Forms:
			actionCs = "changevpformssubscription";
			break;
		case Tabular:
			actionCs = "changevptabularsubscription";
			break;
		case Infoart:
			actionCs = "changeinfoartsubscription";
			break;
		case Online:
			if ("add".equals(action)) {
				actionCs = "newvponlinesubscription";
			} else {
				actionCs = "changevponlinesubscription";
			}
			break;
		default:
			if ("add".equals(action)) {
				actionCs = "newsubscription";
			} else {
				actionCs = "changevpsubscription";
			}
			break;
		}
		// The cart is used for the main product, when an edition is named, or for add; a change
		// without an edition for the other products goes to the pricing page, which carries only
		// the members list and not the encrypted payload.
		if (productType == ProductType.Vp || edition != null || "add".equals(action)) {
			url = "https://www.vendor.example/servlet/cart?action=" + actionCs + "&ejson="
					+ URLEncoder.encode(url, "UTF-8");
		} else {
			String host = "https://online.vendor.example/pricing/";
			if (members != null)
				host += "?members=" + members;

			url = host;
		}

		resp.sendRedirect(url);
		return "";
	}

	/**
	 * Links a member to a subscription account by posting the account's credentials to the licence
	 * service and storing the licences it returns. Allowed only in instance mode 1. Without
	 * userInfoId it acts on the caller; with one it needs the Update user right. The password
	 * travels as FileHasher.hash of the typed text inside JSON encrypted with the licence key.
	 */
	@POST
	@Path("/sign-in-subscription")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.TEXT_PLAIN })
	public String signInSubscription(@FormParam("userInfoId") Integer userInfoId, @FormParam("email") String email,
			@FormParam("password") String password) throws PersistentException, IOException {
		if (InstanceConfig.getInstance().getMode() != 1)
			throw new ForbiddenException();

		checkLogin(request, false);

		int userId;
		if (userInfoId == null) {
			userId = LoginSessionHelper.getUserInfoId(request.getSession());
		} else {
			checkTeamwork(request, "Update user");
			userId = userInfoId.intValue();
		}

		String domain = InstanceConfig.getCurrentOrganization().getDomain();
		JsonObject json = new JsonObject();
		json.addProperty("vposEntry", domain);
		json.addProperty("email", email);
		json.addProperty("password", FileHasher.hash(password));

		// Encrypt
		String url;
		url = new Decryptor().encrypt(json.toString(), KeyStore.LICENSE_KEY);

		// Dev mode reaches the licence service over plain HTTP, otherwise HTTPS.
		String host = "https://";
		if (Log2.isDevMode()) {
			host = "http://";
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("action", "signInSubscription");
		param.put("ejson", url);

		try {
			// An empty answer becomes 500.
			String result = FormPoster.post(host + "cs.vendor.example/WebLicenseServlet", param);
			if (result == null || result.length() == 0) {
				throw new InternalServerErrorException("Failed to access CS.");
			}
			// The answer is decrypted with the same licence key; an empty result is rejected as
			// invalid data.
			String decResult = new Decryptor().decrypt(result, KeyStore.LICENSE_KEY);
			if (decResult == null || decResult.length() == 0)
				throw new BadRequestException("Invalid Data.");

			JsonObject obj = new JsonParser().parse(decResult).getAsJsonObject();
			// On success each product named in the answer (edition, forms_edition,
			// tabular_edition, infoart_edition) is written into its licence, created when none
			// decodes: evaluation off, email set to the subscription email, and expiry the given
			// end date plus 7,776,000,000 ms (90 days), which also extends the instance expiry.
			if ("success".equals(obj.get("result").getAsString())) {
				VPUser user = findUserById(userId);

				ProductLicense details = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
				EditionLicense details2 = EditionLicense.decode(user.getInfo().getEmail(), user.getFormsLicense());
				EditionLicenseDecoder details4 = EditionLicenseDecoder.decodeEdition(user.getInfo().getEmail(),
						user.getTabularLicense());
				StandardLicense details3 = StandardLicense.decode(user.getInfo().getEmail(),
						user.getInfoartLicense());

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				if (obj.has("edition")) {
					String endDate = obj.get("endDate").getAsString();
					String edition = obj.get("edition").getAsString();
					if (details == null) {
						details = new ProductLicense();
					}
					details.setEvaluation(false);
					details.setEmail(email);
					try {
						long time = format.parse(endDate).getTime() + 7776000000L;
						InstanceConfig.extendExpiry(time);
						details.setExpiryDate(time);
					} catch (ParseException e) {
						Log2.logException(e);
					}

					details.setEdition(edition);
					// The licence holds the subscription email inside but is encoded with the
					// member's own email, which later decodes use.
					user.setOnlineLicense(details.encode(user.getInfo().getEmail()));
				}
				if (obj.has("forms_edition")) {
					String endDate = obj.get("forms_endDate").getAsString();
					String edition = obj.get("forms_edition").getAsString();
					if (details2 == null) {
						details2 = new EditionLicense();
					}
					details2.setEvaluation(false);
					details2.setEmail(email);
					try {
						long time = format.parse(endDate).getTime() + 7776000000L;
						InstanceConfig.extendExpiry(time);
						details2.setExpiryDate(time);
					} catch (ParseException e) {
						Log2.logException(e);
					}

					details2.setEdition(edition);
					user.setFormsLicense(details2.encode(user.getInfo().getEmail()));
				}
				if (obj.has("tabular_edition")) {
					String endDate = obj.get("tabular_endDate").getAsString();
					String edition = obj.get("tabular_edition").getAsString();
					if (details4 == null) {
						details4 = new EditionLicenseDecoder();
					}
					details4.setEvaluation(false);
					details4.setEmail(email);
					try {
						long time = format.parse(endDate).getTime() + 7776000000L;
						InstanceConfig.extendExpiry(time);
						details4.setExpiryDate(time);
					} catch (ParseException e) {
						Log2.logException(e);
					}

					details4.setEdition(edition);
					user.setTabularLicense(details4.encode(user.getInfo().getEmail()));
				}
				if (obj.has("infoart_edition")) {
					String endDate = obj.get("infoart_endDate").getAsString();
					String edition = obj.get("infoart_edition").getAsString();
					if (details3 == null) {
						details3 = new StandardLicense();
					}
					details3.setEvaluation(false);
					details3.setEmail(email);
					try {
						long time = format.parse(endDate).getTime() + 7776000000L;
						InstanceConfig.extendExpiry(time);
						details3.setExpiryDate(time);
					} catch (ParseException e) {
						Log2.logException(e);
					}

					details3.setEdition(edition);
					user.setInfoartLicense(details3.encode(user.getInfo().getEmail()));
				}
				VPUserDAO.save(user);

				// Only when acting on the caller and an online licence exists is the live
				// LicenseHolder of this session refreshed.
				if (userInfoId == null) {
					LicenseHolder lHolder = DiagramLookup.getInstance()
							.findSession(SessionUtil.getSessionId(request.getSession()));
					if (lHolder != null && details != null)
						lHolder.update(user);
				}

				// The reply reports every licence that decoded or was created, not only those just
				// changed.
				JsonObject jsonResSuccess = new JsonObject();
				if (details != null) {
					jsonResSuccess.addProperty("edition", details.getEditionName(true));
					jsonResSuccess.addProperty("endDate", details.getExpiryDate());
				}
				if (details2 != null) {
					jsonResSuccess.addProperty("forms_edition", details2.getEditionName());
					jsonResSuccess.addProperty("forms_endDate", details2.getExpiryDate());
				}
				if (details4 != null) {
					jsonResSuccess.addProperty("tabular_edition", details4.getEditionName());
					jsonResSuccess.addProperty("tabular_endDate", details4.getExpiryDate());
				}
				if (details3 != null) {
					jsonResSuccess.addProperty("infoart_edition", details3.getEditionName());
					jsonResSuccess.addProperty("infoart_endDate", details3.getExpiryDate());
				}

				return jsonResSuccess.toString();
			} else {
				// A non-success answer carries a message that is passed on as 400.
				String msg = obj.get("message").getAsString();
				throw new BadRequestException(msg);
			}
		} catch (IOException e) {
			Log2.logException(e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Refreshes licence expiry for the given VPUser ids or for every TwActive user. With
	 * DeferredLoaderStarter enabled it works from the starter's local data; otherwise it asks the
	 * remote licence service and applies the answer through applyLicenseResponse.
	 */
	public static void updateLicenseImpl(int userIds[]) throws PersistentException {
		DeferredLoaderStarter starter = DeferredLoaderStarter.getInstance();
		if (starter.isEnabled()) {
			LicenseCodec codec = new LicenseCodec();

			VPUserCriteria crit = new VPUserCriteria();
			if (userIds != null)
				crit.Id.in(userIds);
			else
				crit.TwActive.eq(true);

			for (VPUser user : crit.listVPUser()) {
				if (user.getLicense() != null) {
					LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
					if (details != null) {
						switch (details.getType()) {
						// A single-seat licence (type 3) takes the starter's expiry only when its
						// email is known to the starter and its activation code equals the
						// starter's; users are saved only when the date actually changes.
						case 3:
							String code = details.getActivationCode();
							if (starter.hasEmail(details.getEmail()) && code != null
									&& code.equals(starter.getActivationCode())) {
								if (details.getExpiryDate() != starter.getExpiryDate()) {
									details.setExpiryDate(starter.getExpiryDate());
									user.setLicense(codec.encodeDetails(user.getInfo().getEmail(), details));
									VPUserDAO.save(user);
								}
							}
							break;
						case 4:
							// A null expiry means the starter has no date for this serial, and the
							// licence is left alone.
							Long expire = starter.getFloatingExpiryDate(details.getSerialNumber());
							if (expire != null && details.getExpiryDate() != expire.longValue()) {
								details.setExpiryDate(expire.longValue());
								user.setLicense(codec.encodeDetails(user.getInfo().getEmail(), details));
								VPUserDAO.save(user);
							}
							break;
						default:
							break;
						}

					}
				}
			}
		} else {
			Map<LicenseDetails, VPUser> licenseMap = new HashMap<>();
			Map<ProductLicense, VPUser> onlineLicenseMap = new HashMap<>();
			// Passing the maps lets applyLicenseResponse tie the answer back to these users.
			String s = getUpdateLicenseRequestStringImpl(KeyStore.LICENSE_KEY, userIds, licenseMap, onlineLicenseMap);
			// No request entries means no eligible licence, reported as 400.
			if (s == null) {
				throw new BadRequestException("No user found.");
			}
			Map<String, String> param = new HashMap<String, String>();
			param.put("action", "getInfo");
			param.put("ejson", s);

			String host = "https://";
			if (Log2.isDevMode()) {
				host = "http://";
			}

			try {
				String result = FormPoster.post(host + "cs.vendor.example/WebLicenseServlet", param);
				if (result == null || result.length() == 0) {
					throw new InternalServerErrorException("Failed to access CS.");
				}
				applyLicenseResponse(KeyStore.LICENSE_KEY, result, licenseMap, onlineLicenseMap);
			} catch (IOException e) {
				// When the service cannot be reached, the client gets 400 whose message is
				// Offline: followed by a freshly built request string, built without maps since
				// nothing is applied now.
				Log2.logException(e);
				throw new BadRequestException(
						"Offline:" + getUpdateLicenseRequestStringImpl(KeyStore.LICENSE_KEY, userIds, null, null));
			}
		}
	}

	/**
	 * Asks the licence service for the licences of one newly created member, found by userInfoId,
	 * and stores what comes back. The primary cloud organisation asks with one app_online entry;
	 * others ask with subscription and online entries for the same email. Network failures and
	 * empty answers are only logged.
	 */
	public static void updateNewUserLicense(int userInfoId) throws PersistentException {
		VPUserCriteria crit = new VPUserCriteria();
		crit.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser user = crit.uniqueVPUser();

		JsonArray users = new JsonArray();
		if (InstanceConfig.isCloudPrimaryOrg()) {
			JsonObject userInfo = new JsonObject();
			userInfo.addProperty("domain", InstanceConfig.getCurrentOrganization().getDomain());
			userInfo.addProperty("type", "app_online");
			userInfo.addProperty("email", user.getInfo().getEmail());
			userInfo.addProperty("name", user.getInfo().getName());
			users.add(userInfo);
		} else {
			JsonObject userInfo = new JsonObject();
			userInfo.addProperty("type", "subscription");
			userInfo.addProperty("email", user.getInfo().getEmail());
			users.add(userInfo);

			userInfo = new JsonObject();
			userInfo.addProperty("type", "online");
			userInfo.addProperty("email", user.getInfo().getEmail());
			users.add(userInfo);
		}
		if (KeyStore.LICENSE_KEY == null) {
			// No licence service is reachable from this server: the new user gets no licence.
			Log2.info("No license for new user " + user.getInfo().getEmail());
			return;
		}
		Decryptor decryptor = new Decryptor();
		String s = decryptor.encrypt(users.toString(), KeyStore.LICENSE_KEY);

		Map<String, String> param = new HashMap<String, String>();
		param.put("action", "getInfo");
		param.put("ejson", s);

		String host = "https://";
		if (Log2.isDevMode()) {
			host = "http://";
		}

		try {
			String result = FormPoster.post(host + "cs.vendor.example/WebLicenseServlet", param);
			if (result == null || result.length() == 0) {
				Log2.info("No license for new user " + user.getInfo().getEmail());
				return;
			}
			String decResult = decryptor.decrypt(result, KeyStore.LICENSE_KEY);
			if (decResult == null || decResult.length() == 0)
				throw new BadRequestException("Invalid Data.");

			PersistentTransaction transaction = null;
			// Joins a transaction the caller already has and commits or rolls back only one it
			// opened itself.
			if (VPServerDesignPersistentManager.instance().getSession().getTransaction() == null)
				transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			try {
				JsonArray array = new JsonParser().parse(decResult).getAsJsonArray();
				for (Iterator<JsonElement> iterator = array.iterator(); iterator.hasNext();) {
					JsonElement element = iterator.next();
					JsonObject obj = element.getAsJsonObject();
					// Only entries for this user's email, ignoring case, are used. Online kinds
					// create a new online licence ending one day after the given date; any other
					// kind creates a new main licence of type 5 for the current version, with the
					// edition mapped from its name.
					if (obj.get("email").getAsString().equalsIgnoreCase(user.getInfo().getEmail())) {

						String type = obj.get("type").getAsString();
						String endDate = obj.get("endDate").getAsString();
						String edition = obj.get("edition").getAsString();
						if ("online".equals(type) || "app_online".equals(type)) {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

							ProductLicense newLicense = new ProductLicense();
							newLicense.setEmail(user.getInfo().getEmail());
							try {
								newLicense.setExpiryDate(format.parse(endDate).getTime() + 86400000L);
							} catch (ParseException e) {
								Log2.logException(e);
							}
							newLicense.setEdition(edition);
							newLicense.setEvaluation(false);
							user.setOnlineLicense(newLicense.encode(user.getInfo().getEmail()));
						} else {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

							LicenseDetails newLicense = new LicenseDetails();
							newLicense.setEmail(user.getInfo().getEmail());
							newLicense.setType(5);
							newLicense.setVersion(VersionConstants.VERSION);
							try {
								newLicense.setExpiryDate(format.parse(endDate).getTime());
							} catch (ParseException e) {
								Log2.logException(e);
							}
							if ("Enterprise Edition".equals(edition)) {
								newLicense.setEdition(14);
							} else if ("Professional Edition".equals(edition)) {
								newLicense.setEdition(12);
							} else if ("Standard Edition".equals(edition)) {
								newLicense.setEdition(7);
							} else if ("Modeler Edition".equals(edition)) {
								newLicense.setEdition(5);
							} else if ("Community Edition".equals(edition)) {
								newLicense.setEdition(2);
							}
							user.setLicense(new LicenseCodec().encodeDetails(user.getInfo().getEmail(), newLicense));
						}
					}
				}
				// The user is saved even when no entry matched, leaving its licences as they were.
				VPUserDAO.save(user);

				if (transaction != null) {
					transaction.commit();
					transaction = null;
				}
			} finally {
				// transaction is still set here only when something failed before commit.
				if (transaction != null)
					transaction.rollback();
			}
		} catch (IOException e) {
			Log2.logException(e);
		}
	}

	/**
	 * Deletes one file from the caller's upload folder; returns false when the name is empty, the
	 * file does not exist, it resolves outside the folder, or the delete fails.
	 */
	private boolean deleteUploadedFile(String temporaryFileName) {
		boolean res = false;
		int userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
		File path = getUploadRealPath(userInfoId, temporaryFileName);
		if (path != null && path.exists() && isInUploadFolder(userInfoId, path)) {
			res = path.delete();
		}
		return res;
	}

	/**
	 * Compares canonical paths so .. segments are resolved first: for user 5, the name ../7/a.png
	 * resolves into Upload/7 and fails. The trailing separator keeps Upload/5 from matching a path
	 * under Upload/50. An IOException counts as outside.
	 */
	private static boolean isInUploadFolder(int userInfoId, File path) {
		try {
			File base = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Upload/" + userInfoId);
			return path.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Maps a temporary file name to Upload/<userInfoId>/<name> under the organisation's repository
	 * folder, or null when FileCopier.isEmpty reports the name empty. Where the result lands is
	 * checked by deleteUploadedFile, not here.
	 */
	public static File getUploadRealPath(int userInfoId, String temporaryFileName) {
		if (FileCopier.isEmpty(temporaryFileName))
			return null;
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(),
				"Upload/" + userInfoId + "/" + temporaryFileName);
	}

	static AdMemberBasicDTO toBasicDto(VPUser user) {
		AdMemberBasicDTO mem = new AdMemberBasicDTO();
		toDto(user, mem);
		return mem;
	}

	/**
	 * Fills the fields shared by list and detail DTOs: identity, active state from both flags,
	 * last login, LDAP and one status block per licence kind. Missing licences fall back to empty
	 * edition, not expired, not evaluation and end date 0.
	 */
	public static void toDto(VPUser user, AdMemberBasicDTO mem) {
		VPUserInfo info = user.getInfo();
		mem.setId(info.getUserInfoId());
		mem.setName(info.getName());
		mem.setEmail(info.getEmail());
		mem.setGroup(false);
		mem.setActive(user.getTwActive() && user.getInfo().getActive());
		mem.setLastLogin(user.getLastLoginAt());
		mem.setLdap(user.getLdapSetting() != null);
		if (user.getLicense() == null) {
			mem.setProduct("");
			mem.setEdition("");
			mem.setExpired(false);
			mem.setEval(false);
			mem.setLicenseEndDate(0);
		} else {
			LicenseDetails details = null;

			String email = info.getEmail();
			LicenseCodec lCodec = new LicenseCodec();
			details = lCodec.decodeDetails(email, user.getLicense());
			// A stored main licence that fails to decode is shown as expired, unlike a missing
			// one.
			if (details == null) {
				mem.setProduct("");
				mem.setEdition("");
				mem.setExpired(true);
				mem.setEval(false);
				mem.setLicenseEndDate(0);
			} else {
				// Series m and the other series use separate product labels and edition names; an
				// edition code without a name leaves the edition unset.
				if (details.getSeries() == 'm') {
					mem.setProduct("MBSE");
					switch (details.getEdition()) {
					case 3:
						mem.setEdition("Architect");
						break;
					default:
						break;
					}
				} else {
					mem.setProduct("VP");
					switch (details.getEdition()) {
					case 12:
						mem.setEdition("Professional");
						break;
					case 14:
						mem.setEdition("Enterprise");
						break;
					case 5:
						mem.setEdition("Modeler");
						break;
					case 7:
						mem.setEdition("Standard");
						break;
					case 2:
						mem.setEdition("Community");
						break;
					default:
						break;
					}
				}
				// Expiry is compared with the current time, and type 1 marks an evaluation.
				mem.setExpired(details.getExpiryDate() < System.currentTimeMillis());
				mem.setEval(details.getType() == 1);
				mem.setLicenseEndDate(details.getExpiryDate());
			}
		}

		ProductLicense onlineDetails = null;
		onlineDetails = ProductLicense.decode(info.getEmail(), user.getOnlineLicense());
		if (onlineDetails == null) {
			mem.setOnlineEdition("");
			mem.setOnlineExpired(false);
			mem.setOnlineEval(false);
			mem.setOnlineLicenseEndDate(0);
		} else {
			mem.setOnlineEdition(onlineDetails.getEditionName(true));
			mem.setOnlineExpired(onlineDetails.isExpired());
			mem.setOnlineEval(onlineDetails.isEvaluationActive());
			Long endDate;
			// An active evaluation shows its evaluation end date, otherwise the paid expiry; a
			// null date shows as 0.
			if (mem.isOnlineEval()) {
				endDate = onlineDetails.getEvaluationEndDate();
			} else {
				endDate = onlineDetails.getExpiryDate();
			}
			mem.setOnlineLicenseEndDate(endDate == null ? 0 : endDate);
		}

		EditionLicense formsDetails = null;
		// Forms, tabular and infoart licences are decoded only for members who are not pending
		// invitees; a pending invitation shows empty blocks.
		if (user.getInviteCode() == null || user.getAcceptInviteAt() != null) {
			formsDetails = EditionLicense.decode(info.getEmail(), user.getFormsLicense());
		}
		if (formsDetails == null) {
			mem.setFormsEdition("");
			mem.setFormsExpired(false);
			mem.setFormsEval(false);
			mem.setFormsLicenseEndDate(0);
		} else {
			mem.setFormsEdition(formsDetails.getEditionName());
			mem.setFormsExpired(formsDetails.isExpired());
			mem.setFormsEval(formsDetails.isEvaluationActive());
			Long endDate;
			if (mem.isFormsEval()) {
				endDate = formsDetails.getEvaluationEndDate();
			} else {
				endDate = formsDetails.getExpiryDate();
			}
			mem.setFormsLicenseEndDate(endDate == null ? 0 : endDate);
		}

		EditionLicenseDecoder tabularDetails = null;
		if (user.getInviteCode() == null || user.getAcceptInviteAt() != null) {
			tabularDetails = EditionLicenseDecoder.decodeEdition(info.getEmail(), user.getTabularLicense());
		}
		if (tabularDetails == null) {
			mem.setTabularEdition("");
			mem.setTabularExpired(false);
			mem.setTabularEval(false);
			mem.setTabularLicenseEndDate(0);
		} else {
			mem.setTabularEdition(tabularDetails.getEditionName());
			mem.setTabularExpired(tabularDetails.isExpired());
			mem.setTabularEval(tabularDetails.isEvaluationActive());
			Long endDate;
			if (mem.isTabularEval()) {
				endDate = tabularDetails.getEvaluationEndDate();
			} else {
				endDate = tabularDetails.getExpiryDate();
			}
			mem.setTabularLicenseEndDate(endDate == null ? 0 : endDate);
		}

		StandardLicense infoArtDetails = null;
		if (user.getInviteCode() == null || user.getAcceptInviteAt() != null) {
			infoArtDetails = StandardLicense.decode(info.getEmail(), user.getInfoartLicense());
		}
		if (infoArtDetails == null) {
			mem.setInfoartEdition("");
			mem.setInfoartExpired(false);
			mem.setInfoartEval(false);
			mem.setInfoartLicenseEndDate(0);
		} else {
			mem.setInfoartEdition(infoArtDetails.getEditionName());
			mem.setInfoartExpired(infoArtDetails.isExpired());
			mem.setInfoartEval(infoArtDetails.isEvaluationActive());
			Long endDate;
			if (mem.isInfoartEval()) {
				endDate = infoArtDetails.getEvaluationEndDate();
			} else {
				endDate = infoArtDetails.getExpiryDate();
			}
			mem.setInfoartLicenseEndDate(endDate == null ? 0 : endDate);
		}
	}

	/**
	 * Represents a group as a list entry: id, name, active flag and member count, with no email or
	 * last login; the LDAP flag is true only when the group's Boolean is set and true.
	 */
	static AdMemberBasicDTO groupToBasicDto(VPUserGroup group) {
		AdMemberBasicDTO mem = new AdMemberBasicDTO();
		mem.setId(group.getId());
		mem.setName(group.getName());
		mem.setEmail(null);
		mem.setGroup(true);
		mem.setActive(group.getActive());
		mem.setLastLogin(null);
		mem.setMemberCount(group.users.size());
		mem.setLdap(group.getLdap() != null && group.getLdap());
		return mem;
	}

	/**
	 * Member list row; memberCount is cleared because groupToBasicDto is what fills it, and
	 * listMembers adds the project count afterwards.
	 */
	static AdMemberDTO toMemberDto(VPUser user) {
		AdMemberDTO mem = new AdMemberDTO();
		toDto(user, mem);
		mem.setMemberCount(null);
		return mem;
	}

	/**
	 * One accessible project with its display name, folder, the commit right taken from
	 * UpdateProject, and the per-project permissions.
	 */
	private AdAccessProjectDTO toAccessProjectDto(VPUser_TWProject from) {
		AdAccessProjectDTO dto = new AdAccessProjectDTO();
		TWProject proj = from.gettWProject();
		dto.setName(proj.getDisplayName());
		dto.setFolderId(proj.getProjectFolder() == null ? null : proj.getProjectFolder().getId());
		dto.setTwId(proj.getTwId());
		dto.setCommit(from.getUpdateProject());
		dto.setProjectUserClientPermission(new AdClientPermission());
		applyProjectPermission(from, dto.getProjectUserClientPermission());
		return dto;
	}

	/**
	 * Looks up by the info record's userInfoId, the id the REST paths use, not by VPUser's own id.
	 */
	static VPUser findUserById(int userInfoId) throws PersistentException {
		VPUserCriteria crit = new VPUserCriteria();
		crit.createInfoCriteria().userInfoId.eq(userInfoId);
		return crit.uniqueVPUser();
	}

	/**
	 * Redirects the caller to a pricing page whose parameters PricingUrlBuilder derives from the
	 * caller's main licence (edition, type, version) and online licence, plus the target and
	 * suggested editions. When the session user is not found, nothing is redirected and the body
	 * is empty.
	 */
	@GET
	@Path("/license/change-plan")
	public String changePlan(@Context HttpServletResponse resp, @QueryParam("edition") String targetEdition,
			@QueryParam("suggestedEdition") String suggestedEdition,
			@QueryParam("canEvaluate") @DefaultValue("true") boolean canEvaluate)
			throws PersistentException, IOException {
		if (MemberResource.redirectSharedUser(request, resp))
			return null;

		int userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
		VPUserCriteria crit = new VPUserCriteria();
		crit.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser user = crit.uniqueVPUser();

		if (user != null) {
			PricingUrlBuilder b = new PricingUrlBuilder();

			// Stays -1 when the user has no decodable main licence.
			int startingPlanEdition = -1;
			if (user.getLicense() != null) {
				LicenseCodec codec = new LicenseCodec();
				LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
				if (details != null) {
					startingPlanEdition = details.getEdition();
					b.applyEditionParams(details.getEdition(), details.getType(), details.getVersion(), null);
				}
			}

			ProductLicense onlineDetails = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
			if (onlineDetails != null) {
				b.applyLicenseParams(onlineDetails, targetEdition, canEvaluate);
			}

			b.applySource(startingPlanEdition, onlineDetails);

			b.applySuggested(suggestedEdition);

			resp.sendRedirect(b.toUrl());
		}

		return "";
	}

	/**
	 * Manager-only refresh for the users whose emails are listed; the emails are turned into
	 * VPUser ids for updateLicenseImpl, and no match gives 400.
	 */
	@PUT
	@Path("/renew-license")
	@Consumes({ MediaType.APPLICATION_JSON })
	public void renewLicense(String[] emails) throws PersistentException {
		checkLogin(request, RoleType.Manager);

		VPUserCriteria crit = new VPUserCriteria();
		crit.createInfoCriteria().email.in(emails);
		crit.setProjection(Projections.property("Id"));
		// The projection returns VPUser ids, converted to int for updateLicenseImpl.
		List result = crit.list();
		if (result.isEmpty())
			throw new BadRequestException("No users found.");

		int[] userIds = new int[result.size()];
		for (int i = 0; i < userIds.length; i++) {
			Number n = (Number) result.get(i);
			userIds[i] = n.intValue();
		}

		updateLicenseImpl(userIds);
	}

	/**
	 * Plain-text licence report for managers, also reachable with a login token. For each listed
	 * member it prints name and email, then each decodable licence as pretty JSON with codes
	 * replaced by names, and ends with the version the workspace could move to.
	 */
	@GET
	@Path("/licenses")
	@Produces({ MediaType.TEXT_PLAIN })
	public String getLicenses() throws PersistentException {
		LoginServlet.loginWithToken(request);
		checkLogin(request, RoleType.Manager);

		StringBuffer s = new StringBuffer();
		Boolean ldap = TeamworkServerSetup.getModule().getLdapAuthentication();
		boolean isLdapEnabled = (ldap != null && ldap == true) || LdapEnabledCheck.isEnabled();
		VPUserCriteria crit = createListUserCriteria(false, isLdapEnabled, null, null, null);
		VPUser[] users = crit.listVPUser();

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Edition codes index straight into this table, so 14 prints enterprise, 12 professional,
		// 7 standard, 5 modeler and 2 community; unnamed slots print empty.
		String[] productEditions = new String[] { "", "viewer", "community", "personal", "", "modeler", "", "standard",
				"", "", "", "", "professional", "", "enterprise" };
		String[] licenseTypes = new String[] { "", "evaluation", "academic", "purchased", "floating", "subscription" };
		String[] onlineEditions = new String[] { "express", "starter", "essential", "premium", "advanced", "combo",
				"team", "business" };

		for (VPUser user : users) {
			s.append(user.getInfo().getName() + ", " + user.getInfo().getEmail() + "\n");
			if (user.getLicense() != null) {
				LicenseCodec codec = new LicenseCodec();
				LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
				if (details != null) {
					s.append("VP License:\n");
					JsonObject json = gson.toJsonTree(details).getAsJsonObject();
					if (json.has("edition"))
						json.addProperty("edition", productEditions[json.get("edition").getAsInt()]);
					if (json.has("type")) {
						int type = json.get("type").getAsInt();
						// Types outside the table stay as numbers.
						if (type < licenseTypes.length)
							json.addProperty("type", licenseTypes[type]);
					}
					if (json.has("expiryDate"))
						json.addProperty("expiryDate", new Date(json.get("expiryDate").getAsLong()).toString());
					s.append(gson.toJson(json) + "\n");
				}
			}

			if (user.getOnlineLicense() != null) {
				ProductLicense details = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
				if (details != null) {
					s.append("Online License:\n");
					JsonObject json = gson.toJsonTree(details).getAsJsonObject();
					if (json.has("edition"))
						json.addProperty("edition", onlineEditions[json.get("edition").getAsInt()]);
					if (json.has("evaluationEdition"))
						json.addProperty("evaluationEdition", onlineEditions[json.get("evaluationEdition").getAsInt()]);
					if (json.has("expiryDate"))
						json.addProperty("expiryDate", new Date(json.get("expiryDate").getAsLong()).toString());
					if (json.has("evaluationEndDate"))
						json.addProperty("evaluationEndDate",
								new Date(json.get("evaluationEndDate").getAsLong()).toString());
					s.append(gson.toJson(json) + "\n");
				}
			}
			s.append("\n");
		}

		// Can upgrade to latest or specific version?
		// Check current version
		String targetVersion = null;
		// An unexpired subscription (type 5) ends the scan with LATEST, and an expired one counts
		// for nothing; a Community licence (edition 2) only marks the scan as processed; any other
		// licence proposes its version and the highest under Collator.compare wins. If nothing
		// proposed a version but a Community licence was seen, the answer is LATEST.
		boolean processed = false;
		for (VPUser user : users) {
			if (user.getLicense() != null) {
				LicenseCodec codec = new LicenseCodec();
				LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
				if (details != null) {
					if (details.getEdition() == 2) {
						processed = true;
					} else if (details.getType() == 5) {
						if (details.getExpiryDate() > System.currentTimeMillis()) {
							processed = true;
							targetVersion = "LATEST";
							break;
						}
					} else {
						if (targetVersion == null || Collator.compare(details.getVersion(), targetVersion) > 0)
							targetVersion = details.getVersion();
					}
				}
			}
		}
		if (targetVersion == null && processed)
			targetVersion = "LATEST";
		s.append("\n");
		// When no licence decoded at all, the target stays null and the no-licence line is
		// printed.
		if (targetVersion == null)
			s.append("No VP license\n");
		else
			s.append("Workspace can upgrade to version: " + targetVersion + "\n");

		return s.toString();
	}
}
