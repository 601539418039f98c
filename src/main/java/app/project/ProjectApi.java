/*
 * Handles project actions for web requests: it builds the data for a create-project form, creates
 * a project with its members and groups through DiagramLookup.saveProject, invites users into a
 * project, and creates a bare project row for a single owner. Every public method taking a
 * request, except createProjectForUser, first passes checkPermission, which resolves the logged-in
 * user and maps an action name to one permission flag. Failures are thrown as web exceptions
 * carrying a message for the client. addUserToProject is also called by InviteTask and notifies
 * each module that is switched on for the project.
 */
package app.project;

import com.vp.vpserver.client.model.task.MemberLookupDTO;
import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.server.admin.rest.UnauthorizedException;
import com.vp.vpserver.server.jsp.UserPermission;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectFolder;
import com.vp.vpserver.server.model.TWProjectFolderCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;
import com.vp.vpserver.shared.model.CoCreateProjectDTO;
import com.vp.vpserver.shared.model.CoFolderDTO;
import com.vp.vpserver.shared.model.CoMemberDTO;
import com.vp.vpserver.shared.model.CoRequestCreateProjectDTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;

import app.command.LdapEnabledCheck;
import app.config.IdSequence;
import app.config.OrganizationManager;
import app.install.TeamworkServerSetup;
import app.notify.BackgroundServices;
import app.report.ProjectTaskScheduler;
import app.session.SamlLoginHandler;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import lib.naming.NameValidator;
import core.protocol.GroupInfo;
import core.protocol.GroupMemberRequest;
import core.protocol.PermissionEntry;
import core.protocol.ProjectMember;
import core.protocol.ProjectSaveRequest;
import core.protocol.SaveResult;
import core.protocol.UserInfo;
import lib.units.SizeUnits;
import common.util.IdGenerator;
import core.log.Log2;

public class ProjectApi {

	/**
	 * Build create project context
	 */
	public static CoRequestCreateProjectDTO buildCreateProjectDTO(HttpServletRequest request)
													throws PersistentException {
		// Permission is checked before any data is read, so a refused caller receives no folder or
		// member list.
		checkPermission(request, "Create project");
		final CoRequestCreateProjectDTO dto = new CoRequestCreateProjectDTO();
		final List<CoFolderDTO> folders = listFolders();
		dto.setFolders(folders.toArray(new CoFolderDTO[folders.size()]));
		// Active users come first, then active groups, each ordered by name, and the LDAP setting
		// decides which kind of account is listed.
		final List<CoMemberDTO> members = listMembers(true /*includeGroups*/);
		dto.setAllMembers(members.toArray(new CoMemberDTO[members.size()]));
		return dto;
	}

	/**
	 * Create new project
	 */
    public static TWProject createProject(CoCreateProjectDTO dto,
    									  HttpServletRequest request) throws PersistentException {
    	//Check duplicate name
    	dto.setProjectName(dto.getProjectName().trim());
    	// The trimmed name is compared with both Name and DisplayName of existing projects, so a
    	// new name must match neither field of any project.
    	final TWProjectCriteria criteria = new TWProjectCriteria();
    	criteria.add(Restrictions.or(Restrictions.eq("Name", dto.getProjectName()),
    								 Restrictions.eq("DisplayName", dto.getProjectName())));
    	criteria.setProjection(Projections.rowCount());
    	final Number count = (Number) criteria.uniqueResult();
    	if (count.intValue() > 0) {
    		throw new BadRequestException("Duplicated project name.");
    	}
    	//Check members/groups
    	final int[] projectMemberIds = dto.getProjectMemberIds();
    	final int[] projectGroupIds = dto.getProjectGroupIds();
    	// At least one member id or group id is required; null and empty arrays count the same.
    	if ((projectMemberIds == null || projectMemberIds.length == 0) &&
    		(projectGroupIds == null || projectGroupIds.length == 0)) {
    		throw new BadRequestException("Missing project members/groups.");
    	}
    	checkPermission(request, "Create project");
    	// Creation is refused while ProjectDeleteLock reports a deletion in progress.
    	if (ProjectDeleteLock.isDeleteInProgress()) {
    		throw new BadRequestException("Delete project in progress, please try again later.");
    	}
    	//Check project name
    	if (!NameValidator.isValidName(dto.getProjectName(), true)) {
    		// Builds the message from the characters NameValidator rejects: null gives a generic
    		// message, a single character is named alone, and several are listed with a space
    		// before each, so ? and * give "...characters - ? *".
    		String err;
    		final char[] invalidChars = NameValidator.getInvalidChars(dto.getProjectName(), true);
    		if (invalidChars == null) {
    			err = "Invalid project name - " + dto.getProjectName();
    		}
    		else if (invalidChars.length == 1) {
    			err = "The project name contains invalid character - " + invalidChars[0];
    		}
    		else {
    			err = "The project name contains invalid characters -";
    			for (final char c : invalidChars) {
    				err += ' ';
    				err += c;
    			}
    		}
    		throw new BadRequestException(err);
    	}
    	long uploadBytes = 0L;
    	// Only cloud or embedded instances estimate and reserve disk space; elsewhere uploadBytes
    	// stays 0 and is not used.
    	if (InstanceConfig.isCloudOrEmbedded()) {
	    	//Estimated project size, grows with the member count
	    	uploadBytes = 9216L + (512L * (projectMemberIds == null ? 0 : projectMemberIds.length)) + 293888L;
	    	// For three members the sum is 9216 + 1536 + 293888 = 304640 before
	    	// SizeUnits.toKilobytes converts it.
	    	uploadBytes = SizeUnits.toKilobytes(uploadBytes);
	    	// With unlimited disk usage the quota check is skipped; otherwise an over-quota
	    	// request ends as a BadRequestException through reserveDiskSpace.
	    	if (!OrganizationManager.isDiskUsageUnlimited()) {
	    		//Check disk quota
	    		reserveDiskSpace(uploadBytes);
	    	}
    	}
    	final ProjectSaveRequest r = new ProjectSaveRequest();
    	r.setProjectName(dto.getProjectName());
    	r.setFolderId(dto.getFolderId());
    	r.setTasifier((dto.getTasifier()));
    	r.setUeXceler(dto.getUeXceler());
    	r.setSelriTia(dto.getSelriTia());
    	// Projects created here always have scrum switched on and get a freshly generated twId,
    	// which is later used to load the saved row.
    	r.setScrum(true);
    	r.setTwId(IdGenerator.generate());
    	r.setDisplayName(dto.getProjectName());
    	
    	// create members and groups
    	List<ProjectMember> members = new ArrayList<ProjectMember>();
    	List<GroupMemberRequest> groups = new ArrayList<GroupMemberRequest>();
    	if (projectMemberIds != null) {
	    	for (int i = 0; i < projectMemberIds.length; i++) {
	    		// Every member and group receives the same pair of entries, read project and
	    		// update project, and both are granted.
	    		PermissionEntry[] pms = new PermissionEntry[] { new PermissionEntry("Read project"), new PermissionEntry("Update project")};
	    		// These ids are user-info ids, the same ids userToMemberDTO sends, and
	    		// findUserById looks users up through their info record. An unknown id aborts the
	    		// whole creation before anything is saved.
	    		VPUser user = findUserById(projectMemberIds[i]);
	    		if (user == null)
	    			throw new BadRequestException("User #" + projectMemberIds[i] + " not found.");
	    		UserInfo ui = new UserInfo();
	    		ui.setTwId(user.getTwId());
	    		// The member's name is set to the email address, not to the info name.
	    		ui.setName(user.getInfo().getEmail());
	    		ui.setEmail(user.getInfo().getEmail());
	    		ui.setInviteCode(user.getInviteCode());
	    		// The accept-invite time is passed as epoch milliseconds, or as null when it is
	    		// unset.
	    		ui.setAcceptInviteAt(user.getAcceptInviteAt() == null ? null : user.getAcceptInviteAt().getTime());
	    		
    			ProjectMember m = new ProjectMember(ui);
    			m.setPermissions(pms);
    			m.setPermission("Read project", true);
    			m.setPermission("Update project", true);
    			m.setTwId(user.getTwId());
    			members.add(m);
	    	}
    	}
    	
    	if (projectGroupIds != null) {
	    	for (int i = 0; i < projectGroupIds.length; i++) {
	    		PermissionEntry[] pms = new PermissionEntry[] { new PermissionEntry("Read project"), new PermissionEntry("Update project")};
    			// Group ids are the ORM ids that groupToMemberDTO sends, unlike the info ids used
    			// for users.
    			VPUserGroup group = VPUserGroupDAO.loadVPUserGroupByORMID(projectGroupIds[i]);
    			GroupInfo info = new GroupInfo();
    			info.setTwId(group.getTwId());
    			info.setName(group.getName());
    			GroupMemberRequest g = new GroupMemberRequest(info);
    			
	    		g.setPermissions(pms);
	    		g.setPermission("Read project", true);
	    		g.setPermission("Update project", true);
	    		groups.add(g);
	    	}
    	}

    	r.setMembers(members.toArray(new ProjectMember[members.size()]));
    	r.setGroups(groups.toArray(new GroupMemberRequest[groups.size()]));
    	
    	// The save runs under the caller's session; a null result or an unsuccessful one becomes a
    	// BadRequestException, the latter carrying the save message.
    	SaveResult sr = DiagramLookup.getInstance().saveProject(SessionUtil.getUserSession(request.getSession()), r);
		if (sr == null)
			throw new BadRequestException("Save project failed");
		if (!sr.isSuccess())
			throw new BadRequestException(sr.getMessage());
		// The created row is loaded back by the twId generated above.
		return TWProjectDAO.loadByTwId(r.getTwId());
    }

	/**
	 * Turns the quota exception into a BadRequestException that carries its detail message.
	 */
	private static void reserveDiskSpace(long uploadBytes) {
		try {
			OrganizationManager.checkUploadAllowed(uploadBytes);
		} catch (DiskUsageException ex) {
    		throw new BadRequestException(ex.getDetailMessage());
		}
	}

	/**
	 * Matches on the info record's userInfoId, not on the user's own id.
	 */
	private static VPUser findUserById(int memberId) throws PersistentException {
		VPUserCriteria cri = new VPUserCriteria();
		cri.createInfoCriteria().userInfoId.eq(memberId);
		return cri.uniqueVPUser();
	}

	/**
     * Check user logged in and permission.
     * @param action - Action name
     */
    private static void checkPermission(HttpServletRequest req, String action) {
    	// The session permission is only a fallback. If the logged-in user is found active in the
    	// database, a permission built from that record replaces it, so changes made since login
    	// take effect. A database error is logged and the session copy is kept.
    	UserPermission permission = LoginSessionHelper.getPermission(req.getSession());
    	final LicenseHolder h = SessionUtil.getUserSession(req.getSession());
    	// A request without a user session fails before any database lookup.
    	if (h == null)
    		throw new UnauthorizedException("Not logged in");

		//Load current user permission
		try {
			final VPUserCriteria cri = new VPUserCriteria();
			cri.createInfoCriteria().active.eq(true);
			cri.TwId.eq(h.getUserId());
			final VPUser user = cri.uniqueVPUser();
			if (user != null) {
				permission = LoginSessionHelper.buildPermission(user);
			}
		}
		catch (PersistentException ex) {
			Log2.error(ex);
		}
    	if (permission == null)
    		throw new UnauthorizedException("Not logged in");
    	//Check access
    	if (permission.isAdminSystem())
    		return;
    	// System administrators pass every action. Each listed action checks one flag, and an
    	// action name not listed here passes without any check.
    	if ("Create user".equals(action)) {
    		if (!permission.isTwCreateUser())
        		throw new ForbiddenException("You do not have create user permission.");
    	}
    	else if ("Update user".equals(action)) {
    		if (!permission.isTwUpdateUser())
        		throw new ForbiddenException("You do not have update user permission.");
    	}
    	else if ("Delete user".equals(action)) {
    		if (!permission.isTwDeleteUser())
        		throw new ForbiddenException("You do not have delete user permission.");
    	}
    	else if ("Create project".equals(action)) {
    		if (!permission.isTwCreateProject())
        		throw new ForbiddenException("You do not have create project permission.");
    	}
    	else if ("Update project".equals(action)) {
    		if (!permission.isTwUpdateProject())
        		throw new ForbiddenException("You do not have update project permission.");
    	}
    	else if ("Delete project".equals(action)) {
    		if (!permission.isTwDeleteProject())
        		throw new ForbiddenException("You do not have delete project permission.");
    	}
    }

    private static List<CoMemberDTO> listMembers(boolean groups) throws PersistentException {
		// LDAP mode is on when the module setting is true or LdapEnabledCheck reports it enabled,
		// and a null setting counts as false. LDAP mode lists only LDAP users and groups;
		// otherwise only the non-LDAP ones are listed.
		final Boolean ldapAuthentication = TeamworkServerSetup.getModule().getLdapAuthentication();
    	final boolean ldap = ldapAuthentication != null && ldapAuthentication || LdapEnabledCheck.isEnabled();
		final List<CoMemberDTO> members = new ArrayList<CoMemberDTO>();
		final VPUser[] users = userCriteria(true/*active*/, ldap).listVPUser();
		for (final VPUser u : users) {
			members.add(userToMemberDTO(u));
		}
		if (groups) {
			final VPUserGroup[] gs = groupCriteria(true/*active*/, ldap).listVPUserGroup();
			for (final VPUserGroup g : gs) {
				members.add(groupToMemberDTO(g));
			}
		}
		return members;
	}

	private static CoMemberDTO groupToMemberDTO(VPUserGroup g) {
		final CoMemberDTO dto = new CoMemberDTO();
		// Groups carry their ORM id while users carry their info id, so createProject reads them
		// back from separate id arrays.
		dto.setId(g.getId());
		dto.setName(g.getName());
		dto.setEmail(null);
		dto.setGroup(true);
		dto.setMemberCount(g.users.size());
		dto.setLdap(g.getLdap() != null && g.getLdap());
		return dto;
	}

	private static CoMemberDTO userToMemberDTO(VPUser u) {
		final CoMemberDTO dto = new CoMemberDTO();
		final VPUserInfo info = u.getInfo();
		dto.setId(info.getUserInfoId());
		dto.setName(info.getName());
		dto.setEmail(info.getEmail());
		dto.setGroup(false);
		// A user counts as LDAP when an LDAP setting object is attached, whereas groups use their
		// ldap flag and treat null as false.
		dto.setLdap(u.getLdapSetting() != null);
		return dto;
	}
	
	private static VPUserGroupCriteria groupCriteria(boolean active, boolean ldap)
														throws PersistentException {
		final VPUserGroupCriteria criteria = new VPUserGroupCriteria();
		if (active) {
			criteria.Active.eq(true);
		}
		criteria.Name.order(true);
		criteria.Deleted.eq(false);
		if (ldap) {
			criteria.ldap.eq(true);
		}
		else {
			// Outside LDAP mode, groups whose ldap flag is false or null are both accepted.
			criteria.add(Restrictions.or(Restrictions.eq("ldap", false), Restrictions.isNull("ldap")));
		}
		return criteria;
	}
	
	private static VPUserCriteria userCriteria(boolean active, boolean ldap)
													throws PersistentException {
		final VPUserCriteria cri = new VPUserCriteria();
		// Only non-system users with access enabled who are not PM viewers are listed, ordered by
		// info name; the active filter requires both the user and its info record to be active.
		cri.AccessTeamwork.eq(true);
		cri.SystemUser.eq(false);
		final VPUserInfoCriteria info = cri.createInfoCriteria();
		info.name.order(true);
		if (active) {
			cri.TwActive.eq(true);
			info.active.eq(true);
		}
		cri.PmViewer.eq(false);
		if (ldap) {
			cri.LdapAuthentication.eq(ldap);
		}
		else {
			// Outside LDAP mode users must have no LDAP DN, and
			// SamlLoginHandler.restrictToActiveIdp adds a further restriction.
			cri.LdapDN.isNull();
			SamlLoginHandler.restrictToActiveIdp(cri);
		}
		return cri;
	}
	
	private static List<CoFolderDTO> listFolders() throws PersistentException {
		final TWProjectFolderCriteria cri = new TWProjectFolderCriteria();
		cri.Name.order(true);
		final TWProjectFolder[] folders = cri.listTWProjectFolder();
		final List<CoFolderDTO> list = new ArrayList<CoFolderDTO>(folders.length);
		// Folders come sorted by name, not by hierarchy; a folder without a parent leaves parentId
		// unset.
		for (int i = 0; i < folders.length; i++) {
			final CoFolderDTO f = new CoFolderDTO();
			f.setId(folders[i].getId());
			if (folders[i].getParent() != null) {
				f.setParentId(folders[i].getParent().getId());
			}
			f.setName(folders[i].getName());
			list.add(f);
		}
		return list;
	}
	
	//Invite new members and add them to project
	public static void inviteUsers(MemberLookupDTO[] members,
			HttpServletRequest request, int projectId) {
		// Inviting requires the Create user permission, not a project permission.
		checkPermission(request, "Create user");
		try {
			final VPUser user = VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession()));
			// The task runs with a 30000 ms limit. An error raised inside the task is rethrown
			// here, and a result with no error that is still not successful is reported as a
			// sending-email timeout.
			final InviteTask task =	new InviteTask(30000L, user, members, projectId);
			final TaskResult r = task.start();
			if (r.getError() != null)
				throw r.getError();			
			if (!r.isSuccess())
				throw new InternalServerErrorException("Sending email timeout");
		} catch (Throwable ex) {
			// Every failure, including the ones thrown just above, is logged and rethrown as
			// InternalServerErrorException, keeping its message when that message is not blank.
			Log2.error(ex);
			String m = ex.getMessage();
			if (m == null || m.trim().length() == 0)
				m = "Failed to invite user(s).";
			throw new InternalServerErrorException(m);
		} finally {
			// The persistence session is closed after every call, whether it succeeded or failed,
			// and an error on close is only logged.
			try {
				VPServerDesignPersistentManager.instance().getSession().close();
			} catch (Exception e) {
				Log2.error(e);
			}
		}
	}
	
	/**
	 * Adds a link row with update permission off to the user's collection, then notifies each
	 * module enabled on the project: task scheduling, user notification, member change, and scrum
	 * membership change; nothing is saved in this method itself.
	 */
	public static void addUserToProject(VPUser user, int projectId) throws PersistentException {
		VPUser_TWProject vpUserProject = VPUser_TWProjectDAO.createVPUser_TWProject();
		vpUserProject.settWProject(TWProjectDAO.loadByProjectId(projectId));
		vpUserProject.setUpdateProject(false);
		user.vPUser_TWProject.add(vpUserProject);
		if (vpUserProject.gettWProject().getTasifier()) {
			new ProjectTaskScheduler(vpUserProject.getvPUser().getInfo().getUserInfoId(), null)
				.schedule(new Integer[] {vpUserProject.gettWProject().getProjectId()});
		}
		if (vpUserProject.gettWProject().getPublisher()) {
			BackgroundServices.getInstance().notifyUser(vpUserProject.getvPUser().getInfo().getUserInfoId());
		}
		if (vpUserProject.gettWProject().getUeXceler()) {
			ProjectResource.memberProjectChanged(vpUserProject.getvPUser().getInfo().getUserInfoId(), true, vpUserProject.gettWProject().getTwId());
		}
		if (vpUserProject.gettWProject().getScrum()) {
			ScClientController.instance().projectMemberChanged(vpUserProject.gettWProject().getProjectId());
		}
		if (InstanceConfig.isCloudOrEmbedded()) {
			// Each added member charges 512, converted by SizeUnits.toKilobytes, to the project's
			// disk usage, matching the per-member term in createProject's estimate.
			final long quota = SizeUnits.toKilobytes(512L);
			InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(vpUserProject.gettWProject(), quota, 'p', true);
		}
	}

	/**
	 * Unlike createProject, this runs no permission, name or quota checks and saves the project
	 * row directly, with the owner as its only linked user, holding update permission.
	 */
	public static TWProject createProjectForUser(String projectName, int ownerId, HttpServletRequest req)
			throws PersistentException {
		VPUserCriteria ownerCrit = new VPUserCriteria();
		ownerCrit.createInfoCriteria().userInfoId.eq(ownerId);
		VPUser owner = ownerCrit.uniqueVPUser();
		if (owner == null)
			throw new NotFoundException("User #" + ownerId + " not found.");
		
		TWProject project = TWProjectDAO.createTWProject();
		project.setStatus((short) 1);
		// The numeric project id comes from IdSequence, while twId and ueXcelerVpId come from
		// IdGenerator.
		project.setProjectId(IdSequence.getInstance().nextId());
		project.setUeXcelerVpId(IdGenerator.generate());
		project.setTwId(IdGenerator.generate());
		project.setName(projectName);
		project.setDisplayName(projectName);
		project.setDescription(null);
		project.setVersion(1);
		project.setDateTime(new Timestamp(System.currentTimeMillis()));
		project.setProjectDir("");
		project.setPublisher(false);
		project.setTasifier(false);
		project.setUeXceler(false);
		project.setScrum(true);
		project.setUxUseCaseStatement(false);
		
		VPUser_TWProject vpUserProject = VPUser_TWProjectDAO.createVPUser_TWProject();
		vpUserProject.setvPUser(owner);
		vpUserProject.setUpdateProject(true);
		project.vPUser_TWProject.add(vpUserProject);

		TWProjectDAO.save(project);
		// Default statuses are created after the save and keyed by the new twId.
		ProjectResource.createDefaultStatuses(project.getTwId());
		return project;
	}
}
