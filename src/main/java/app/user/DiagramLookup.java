package app.user;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.command.ClientSession;
import app.command.FloatingLicenseManager;
import app.command.LdapEnabledCheck;
import app.command.LicenseDetails;
import app.command.ProjectService;
import app.command.UserManager;
import app.command.UserPermissions;
import app.config.DiskUsageAccumulator;
import app.config.IdSequence;
import app.install.TeamworkServerSetup;
import app.license.LicenseManager;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import common.util.IdGenerator;
import common.version.VersionConstants;
import core.log.Log2;
import core.protocol.GroupMemberRequest;
import core.protocol.PermissionEntry;
import core.protocol.ProjectMember;
import core.protocol.ProjectSaveRequest;
import core.protocol.RevisionListResult;
import core.protocol.SaveResult;
import lib.io.RevisionEntry;

/**
 * The server's register of signed-in sessions, and its view of the teamwork repository as those
 * sessions see it: the project files of trunks and branches, their revision lists, and the saving
 * of project records. Sessions are kept in memory under their id until logout, shutdown or
 * {@link #SESSION_TIMEOUT} without use.
 */
public class DiagramLookup
{
	/** A session not used for this long (milliseconds) is ended. */
	public static final long SESSION_TIMEOUT = 12L * 60L * 60L * 1000L;

	private static final DiagramLookup INSTANCE = new DiagramLookup();

	private final Map<String, LicenseHolder> sessions = new ConcurrentHashMap<String, LicenseHolder>();

	public static DiagramLookup getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the request parameter, or else a String request attribute of that name (set by a
	 * handler that read the value from the request body), or null
	 */
	public String readParameter(HttpServletRequest request, String name)
	{
		String value = request.getParameter(name);
		if (value == null && request.getAttribute(name) instanceof String)
		{
			value = (String) request.getAttribute(name);
		}
		return value;
	}

	/**
	 * @return whether the repository can serve sessions: the Teamwork module is configured and
	 * enabled
	 */
	public boolean isReady()
	{
		try
		{
			TWModule module = TeamworkServerSetup.getModule();
			return module != null && module.getConfigured() && module.getEnabled();
		}
		catch (Throwable t)
		{
			Log2.debug(t);
			return false;
		}
	}

	/**
	 * Checks that an account may sign in before its credentials are checked: it exists, is active
	 * and may use Teamwork, and (for anyone but a system administrator) the server license is valid
	 * and has a seat for the user.
	 */
	public SaveResult checkUser(String username)
	{
		SaveResult result = new SaveResult();
		try
		{
			VPUser user = findUser(username);
			String error = checkAccount(user, true);
			result.setSuccess(error == null);
			result.setMessage(error);
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			result.setSuccess(false);
			result.setMessage("Login failed.");
		}
		return result;
	}

	/**
	 * Opens a session for an account whose identity was already proven (administrator start,
	 * single sign-on, Google or token login); no password is checked, the account checks are.
	 *
	 * @param web whether the client is a web browser, where project viewers may sign in too
	 * @param clientType the kind of client ("web", "swing", "android", ...)
	 * @param url the URL the login came through
	 */
	public LoginResult login(String username, String clientIP, boolean web, String clientType, String url)
	{
		try
		{
			VPUser user = findUser(username);
			String error = checkAccount(user, web);
			if (error != null)
			{
				return new LoginResult(null, error);
			}
			LicenseHolder holder = open(user, username, clientIP, clientType, url);
			// a web session runs on the server's license
			holder.setValid(user.getAdminSystem() || LicenseManager.getInstance().isLicenseValid());
			holder.setVersion(VersionConstants.VERSION);
			return new LoginResult(holder, null);
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			return new LoginResult(null, "Login failed.");
		}
	}

	/**
	 * Opens a session after checking the password (through LDAP when the directory is in use and
	 * the user gave a directory account name, else against the stored password) and the account.
	 * The session's license state comes from the client's license details when it sent them,
	 * else from the server's license; a floating license is requested for a floating client
	 * license.
	 *
	 * @param password the password as sent by old clients, compared with a stored client password
	 * @param passwordUTF8 the password in UTF-8, compared with a stored client password
	 * @param password2 the plain password, compared with the stored hash
	 * @param error receives the reason in its first element when null is returned
	 * @param buildNumber the build of the client's project format
	 * @param ldapAccountName the directory account name the client signed in with, or null
	 * @param evaluation whether the client runs as an evaluation copy
	 * @param edition the client's edition, or null
	 * @param details the client's license, or null
	 * @param checkPassword false when the identity was proven otherwise (single sign-on, Google)
	 * @return the session, or null
	 */
	public LicenseHolder login(String username, String password, String passwordUTF8, String password2, String clientIP, String[] error,
		String buildNumber, String ldapAccountName, String clientType, String url, Boolean evaluation, Integer edition,
		LicenseDetails details, boolean checkPassword)
	{
		try
		{
			boolean web = "web".equals(clientType) || "android".equals(clientType);
			VPUser user = findUser(username);
			String message = checkAccount(user, web);
			if (message == null && checkPassword)
			{
				UserManager um = new UserManager(null);
				VPUser authenticated;
				if (ldapAccountName != null && LdapEnabledCheck.isEnabled())
				{
					authenticated = LdapEnabledCheck.getInstance().authenticate(um, username, password, passwordUTF8, password2, clientType);
				}
				else
				{
					authenticated = um.authenticateUser(username, password, passwordUTF8, password2, clientType, true);
				}
				if (authenticated == null || authenticated.getId() != user.getId())
				{
					message = "Invalid user name or password.";
				}
			}
			if (message != null)
			{
				error[0] = message;
				return null;
			}

			LicenseHolder holder = open(user, username, clientIP, clientType, url);
			if (edition != null)
			{
				holder.setEdition(edition);
			}
			if (details != null)
			{
				boolean expired = details.getExpiryDate() < System.currentTimeMillis();
				holder.setExpired(expired);
				holder.setValid(!expired);
				holder.setStatus(expired ? 1 : -1);
				holder.setLicenseType(details.getType());
				holder.setEdition(details.getEdition());
				holder.setVersion(details.getVersion());
				holder.setSerialNumber(details.getSerialNumber());
				if (!expired && details.getType() == 4)
				{
					boolean granted = FloatingLicenseManager.getInstance().requestFloatingLicense(details.getFloatingHost(),
						details.getFloatingAccessCode(), details.getEdition(), details.getVersion(), holder);
					holder.setValid(granted);
					if (!granted)
					{
						holder.setStatus(2);
					}
				}
			}
			else
			{
				// without a client license of its own the client runs on the server's license
				holder.setValid(!Boolean.TRUE.equals(evaluation) && (user.getAdminSystem() || LicenseManager.getInstance().isLicenseValid()));
				holder.setVersion(VersionConstants.VERSION);
			}
			return holder;
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			error[0] = "Login failed.";
			return null;
		}
	}

	private LicenseHolder open(VPUser user, String username, String clientIP, String clientType, String url)
	{
		LicenseHolder holder = new ClientSession(user.getTwId(), user.getInfo().getUserInfoId(), false);
		holder.setName(username);
		holder.setUser(user);
		holder.setIp(clientIP);
		holder.setClientType(clientType);
		holder.setOrganizationId(InstanceConfig.hasOrganizationContext() ? InstanceConfig.getCurrentOrganizationId() : 0);
		sessions.put(holder.getId(), holder);
		Log2.info("Login " + username + " from " + clientIP + " (" + clientType + ") via " + url);
		return holder;
	}

	private VPUser findUser(String username) throws PersistentException
	{
		if (username == null)
		{
			return null;
		}
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().add(Restrictions.eq("email", username).ignoreCase());
		criteria.setMaxResults(1);
		VPUser[] users = criteria.listVPUser();
		return users.length > 0 ? users[0] : null;
	}

	/**
	 * @return why the account may not sign in, or null
	 */
	private String checkAccount(VPUser user, boolean web)
	{
		if (user == null)
		{
			return "User does not exist.";
		}
		if (!user.getInfo().getActive() || !(user.getAdminSystem() || user.getTwActive() && user.getAccessTeamwork()))
		{
			return "Account not activated";
		}
		if (!web && user.getPmViewer())
		{
			return "Project viewers can only sign in through the web browser.";
		}
		if (user.getAdminSystem())
		{
			return null;
		}
		LicenseManager license = LicenseManager.getInstance();
		if (!license.isLicenseValid())
		{
			return "License expired";
		}
		// the license's user count limits how many users are signed in at a time
		Set<String> signedIn = new HashSet<String>();
		for (LicenseHolder holder : activeSessions())
		{
			if (!holder.isAdmin() && holder.getUserId() != null)
			{
				signedIn.add(holder.getUserId());
			}
		}
		if (!signedIn.contains(user.getTwId()) && signedIn.size() >= license.getUserCount())
		{
			return "All " + license.getUserCount() + " licensed users are signed in.";
		}
		return null;
	}

	/**
	 * @return the sessions still in use, ending those unused for longer than the timeout
	 */
	private List<LicenseHolder> activeSessions()
	{
		long oldest = System.currentTimeMillis() - SESSION_TIMEOUT;
		List<LicenseHolder> active = new ArrayList<LicenseHolder>();
		for (Iterator<LicenseHolder> it = sessions.values().iterator(); it.hasNext();)
		{
			LicenseHolder holder = it.next();
			if (holder.getLastAccess() < oldest)
			{
				it.remove();
				release(holder);
			}
			else
			{
				active.add(holder);
			}
		}
		return active;
	}

	/**
	 * Ends a session and gives back its floating license.
	 */
	public void logout(String sessionId)
	{
		LicenseHolder holder = sessionId == null ? null : sessions.remove(sessionId);
		if (holder != null)
		{
			release(holder);
			Log2.info("Logout " + holder.getName());
		}
	}

	private void release(LicenseHolder holder)
	{
		if (holder.isFloatingLicenseHeld())
		{
			FloatingLicenseManager.getInstance().releaseFloatingLicense(holder);
		}
	}

	/**
	 * @return the open session of that id, or null; finding a session counts as using it
	 */
	public LicenseHolder findSession(String sessionId)
	{
		LicenseHolder holder = sessionId == null ? null : sessions.get(sessionId);
		if (holder != null)
		{
			if (holder.getLastAccess() < System.currentTimeMillis() - SESSION_TIMEOUT)
			{
				logout(sessionId);
				return null;
			}
			holder.touch();
		}
		return holder;
	}

	/**
	 * @return whether the session is open (or is an internal session of the server) and its user
	 * still active
	 */
	public boolean isSessionValid(LicenseHolder holder)
	{
		if (holder == null || !holder.isEnabled())
		{
			return false;
		}
		if (holder instanceof ClientSession && ((ClientSession) holder).isInternal())
		{
			return true;
		}
		return sessions.get(holder.getId()) == holder && holder.getLastAccess() >= System.currentTimeMillis() - SESSION_TIMEOUT;
	}

	/**
	 * @return whether the session's floating license should be given back: the session ended
	 */
	public boolean shouldRelease(LicenseHolder holder)
	{
		return !isSessionValid(holder);
	}

	/**
	 * Reloads the session's user, so changes of the account (password, rights, licenses) show.
	 *
	 * @param allSessions whether every other open session of that user is refreshed too
	 */
	public void refresh(LicenseHolder holder, boolean allSessions)
	{
		if (holder == null || holder.getUserId() == null)
		{
			return;
		}
		try
		{
			VPUserCriteria criteria = new VPUserCriteria();
			criteria.TwId.eq(holder.getUserId());
			VPUser user = criteria.uniqueVPUser();
			if (user == null)
			{
				holder.setActive(false);
				return;
			}
			holder.update(user);
			if (allSessions)
			{
				for (LicenseHolder other : sessions.values())
				{
					if (other != holder && holder.getUserId().equals(other.getUserId()))
					{
						other.update(user);
					}
				}
			}
		}
		catch (PersistentException e)
		{
			Log2.error(e);
		}
	}

	/**
	 * Reloads the user of every open session; see {@link #refresh(LicenseHolder, boolean)}.
	 */
	public void refreshAll()
	{
		for (LicenseHolder holder : new ArrayList<LicenseHolder>(sessions.values()))
		{
			refresh(holder, false);
		}
	}

	/**
	 * Ends every session; called when the web application stops.
	 */
	public void shutdown()
	{
		for (String id : new ArrayList<String>(sessions.keySet()))
		{
			logout(id);
		}
	}

	/**
	 * @return the project file of the latest revision of a trunk or branch, or null with error[0]
	 * set
	 */
	public File findProjectFile(LicenseHolder holder, String twId, String[] error) throws PersistentException
	{
		ProjectHandle project = accessibleProject(holder, twId, error);
		if (project == null)
		{
			return null;
		}
		int revision = project.getLatestRevision();
		if (revision == 0)
		{
			error[0] = "The project has no revision.";
			return null;
		}
		return revisionFile(project, revision, error);
	}

	/**
	 * @return the project file of one revision of a trunk or branch, or null with error[0] set
	 */
	public File findProjectFile(LicenseHolder holder, String twId, int revision, String[] error) throws PersistentException
	{
		ProjectHandle project = accessibleProject(holder, twId, error);
		return project == null ? null : revisionFile(project, revision, error);
	}

	/**
	 * @return the trunk or branch when the session's user may read it (a member, directly or
	 * through a group, or a system administrator), else null with error[0] set
	 */
	private ProjectHandle accessibleProject(LicenseHolder holder, String twId, String[] error) throws PersistentException
	{
		ProjectHandle project = app.repository.ProjectService.findProject(twId, false);
		if (project == null)
		{
			error[0] = "The project cannot be found on the server.";
			return null;
		}
		if (holder == null || !isSessionValid(holder))
		{
			error[0] = "Invalid session.";
			return null;
		}
		if (holder.isAdmin() || holder.getUserId() != null && (project.isAssigned(holder.getUserId()) || project.isAssignedViaGroup(holder.getUserId())))
		{
			return project;
		}
		error[0] = "You are not assigned to this project.";
		return null;
	}

	/**
	 * Revision files are kept as name.v&lt;vpp revision&gt;.vpp in the yyyyMM folder of their
	 * check-in under the project's folder.
	 */
	private File revisionFile(ProjectHandle project, int revision, String[] error) throws PersistentException
	{
		TWProjectRevisionCriteria criteria = revisionCriteria(project);
		criteria.Revision.eq(revision);
		criteria.setMaxResults(1);
		criteria.setProjection(Projections.projectionList().add(Projections.property("VppRevision")).add(Projections.property("CheckInTime")));
		Object[] row = (Object[]) criteria.uniqueResult();
		if (row == null)
		{
			error[0] = "Revision " + revision + " of the project does not exist.";
			return null;
		}
		File folder = new File(project.resolvePath(InstanceConfig.getCurrentOrganization().getRepositoryFolder()));
		String fileName = project.getName() + ".v" + ((Number) row[0]).intValue() + ".vpp";
		if (row[1] instanceof Date)
		{
			File file = new File(new File(folder, new SimpleDateFormat("yyyyMM").format((Date) row[1])), fileName);
			if (file.isFile())
			{
				return file;
			}
		}
		// the month folder may differ from the recorded time (imported or moved revisions)
		File[] months = folder.listFiles();
		if (months != null)
		{
			for (File month : months)
			{
				File file = new File(month, fileName);
				if (month.isDirectory() && file.isFile())
				{
					return file;
				}
			}
		}
		error[0] = "The project file of revision " + revision + " cannot be found.";
		return null;
	}

	private static TWProjectRevisionCriteria revisionCriteria(ProjectHandle project) throws PersistentException
	{
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		if (project.getBranch() != null)
		{
			criteria.tWBranchId.eq(project.getBranch().getId());
		}
		else
		{
			criteria.tWProjectId.eq(project.getProject().getId());
		}
		return criteria;
	}

	/**
	 * Lists the revisions of a trunk or branch, the latest first.
	 *
	 * @param from how many of the latest revisions to skip; null for none
	 * @param count how many revisions to list at most; null for all
	 * @return the revisions, none when the session may not read the project
	 */
	public RevisionListResult listRevisions(LicenseHolder holder, String twId, Integer from, Integer count)
	{
		RevisionListResult result = new RevisionListResult();
		try
		{
			ProjectHandle project = accessibleProject(holder, twId, new String[1]);
			if (project != null)
			{
				TWProjectRevisionCriteria criteria = revisionCriteria(project);
				criteria.Revision.order(false);
				if (from != null && from > 0)
				{
					criteria.setFirstResult(from);
				}
				if (count != null)
				{
					criteria.setMaxResults(count);
				}
				criteria.setProjection(Projections.projectionList().add(Projections.property("Revision")).add(Projections.property("CheckInUserName"))
					.add(Projections.property("CheckInTime")).add(Projections.property("CheckInDescription")));
				List<?> rows = criteria.list();
				RevisionEntry[] entries = new RevisionEntry[rows.size()];
				for (int i = 0; i < entries.length; i++)
				{
					Object[] row = (Object[]) rows.get(i);
					long time = row[2] instanceof Date ? ((Date) row[2]).getTime() : 0L;
					entries[i] = new RevisionEntry(((Number) row[0]).intValue(), (String) row[1], time, (String) row[3]);
				}
				result.setRevisions(entries);
			}
		}
		catch (PersistentException e)
		{
			Log2.error(e);
		}
		return result;
	}

	/**
	 * Creates the teamwork project a request describes, or updates it when a project of the
	 * request's TwId exists: names, description, features and the members and groups with their
	 * "Update project" permission. Creating needs the "Create project" right of the session's user.
	 */
	public SaveResult saveProject(LicenseHolder holder, ProjectSaveRequest request)
	{
		SaveResult result = new SaveResult();
		PersistentTransaction transaction = null;
		try
		{
			if (holder == null || !isSessionValid(holder))
			{
				result.setMessage("Invalid session.");
				return result;
			}
			TWProject project = request.getTwId() == null ? null : TWProjectDAO.loadByTwId(request.getTwId());
			if (project == null && !holder.isAdmin() && (holder.getUser() == null || !new UserPermissions(holder.getUser()).isCreateTwProject()))
			{
				result.setMessage("You have no permission to create projects.");
				return result;
			}
			String name = request.getProjectName();
			if (project == null && (name == null || name.trim().length() == 0))
			{
				result.setMessage("The project name is empty.");
				return result;
			}
			if (project == null && new ProjectService(null).projectExists(name))
			{
				result.setMessage("A project named \"" + name + "\" exists already.");
				return result;
			}
			if (!DiskUsageAccumulator.isTransactionInProgress())
			{
				transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			}
			if (project == null)
			{
				project = TWProjectDAO.createTWProject();
				project.setTwId(request.getTwId() != null ? request.getTwId() : IdGenerator.generate());
				project.setProjectId(IdSequence.getInstance().nextId());
				project.setUeXcelerVpId(IdGenerator.generate());
				project.setName(name);
				project.setStatus((short) 0);
				project.setVersion(1);
				project.setDateTime(new Timestamp(System.currentTimeMillis()));
				// the project's files live in a folder of its name under the repository folder
				String fileName = request.getFileName() != null ? request.getFileName() : name;
				project.setProjectDir(fileName);
				new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), fileName).mkdirs();
				project.setScrum(false);
				project.setUxUseCaseStatement(false);
			}
			project.setDisplayName(request.getDisplayName() != null ? request.getDisplayName() : project.getName());
			if (request.getDescription() != null)
			{
				project.setDescription(request.getDescription());
			}
			project.setTasifier(request.isTasifier());
			project.setUeXceler(request.isUeXceler());
			project.setPublisher(request.isSelriTia());
			applyMembers(project, request);
			TWProjectDAO.save(project);
			if (transaction != null)
			{
				transaction.commit();
			}
			request.setTwId(project.getTwId());
			result.setSuccess(true);
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			if (transaction != null)
			{
				try
				{
					transaction.rollback();
				}
				catch (PersistentException e1)
				{
					Log2.error(e1);
				}
			}
			result.setMessage("Save project failed: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Adds the request's members and groups the project lacks and sets the "Update project"
	 * permission of all of them; members and groups not in the request are left as they are.
	 */
	private static void applyMembers(TWProject project, ProjectSaveRequest request) throws PersistentException
	{
		for (ProjectMember member : request.getMembers())
		{
			String twId = member.getUser() != null ? member.getUser().getTwId() : member.getTwId();
			VPUserCriteria criteria = new VPUserCriteria();
			criteria.TwId.eq(twId);
			VPUser user = criteria.uniqueVPUser();
			if (user == null)
			{
				continue;
			}
			VPUser_TWProject membership = null;
			for (VPUser_TWProject m : project.vPUser_TWProject.toArray())
			{
				if (m.getvPUser() != null && m.getvPUser().getId() == user.getId())
				{
					membership = m;
				}
			}
			if (membership == null)
			{
				membership = VPUser_TWProjectDAO.createVPUser_TWProject();
				membership.setvPUser(user);
				project.vPUser_TWProject.add(membership);
			}
			membership.setUpdateProject(granted(member.getPermissions(), "Update project"));
		}
		for (GroupMemberRequest member : request.getGroups())
		{
			VPUserGroupCriteria criteria = new VPUserGroupCriteria();
			criteria.TwId.eq(member.getGroup().getTwId());
			VPUserGroup group = criteria.uniqueVPUserGroup();
			if (group == null)
			{
				continue;
			}
			VPUserGroup_TWProject membership = null;
			for (VPUserGroup_TWProject m : project.vPUserGroup_TWProject.toArray())
			{
				if (m.getvPUserGroup() != null && m.getvPUserGroup().getId() == group.getId())
				{
					membership = m;
				}
			}
			if (membership == null)
			{
				membership = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
				membership.setvPUserGroup(group);
				project.vPUserGroup_TWProject.add(membership);
			}
			membership.setUpdateProject(granted(member.getPermissions(), "Update project"));
		}
	}

	private static boolean granted(PermissionEntry[] permissions, String name)
	{
		if (permissions != null)
		{
			for (PermissionEntry permission : permissions)
			{
				if (name.equals(permission.getName()))
				{
					return permission.isGranted();
				}
			}
		}
		return false;
	}
}
