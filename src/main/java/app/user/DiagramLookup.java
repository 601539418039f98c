package app.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.TWProcessActionResult;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;
import com.vp.vpserver.server.model.TWProjectFolderDAO;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPRoleCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.branch.BranchManager;
import app.command.ClientSession;
import app.command.FloatingLicenseManager;
import app.command.LdapEnabledCheck;
import app.command.LicenseDetails;
import app.command.ProjectLog;
import app.command.ProjectService;
import app.command.SessionValidator;
import app.command.Signatures;
import app.command.StatusRequest;
import app.command.UserManager;
import app.command.UserPermissions;
import app.config.DiskUsageAccumulator;
import app.config.IdSequence;
import app.install.TeamworkServerSetup;
import app.license.LicenseManager;
import app.merge.RevisionCommit;
import app.notify.AuthorLookupMapper;
import app.notify.BackgroundServices;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import common.util.IdGenerator;
import core.model.ImportException;
import core.model.ModelFile;
import common.version.VersionConstants;
import core.log.Log2;
import core.model.ImportException;
import core.model.ProcessActionResultData;
import core.protocol.BranchRequest;
import core.protocol.BranchResponse;
import core.protocol.GroupMemberRequest;
import core.protocol.MergeResult;
import core.protocol.MergeTwFileRequest;
import core.protocol.MergeTwFileResult;
import core.protocol.PermissionEntry;
import core.protocol.ProjectFileResult;
import core.protocol.ProjectMember;
import core.protocol.ProjectSaveRequest;
import core.protocol.RevisionListResult;
import core.protocol.SaveResult;
import core.protocol.UploadRequest;
import core.teamwork.FileListResult;
import lib.io.FileCopier;
import lib.io.RevisionEntry;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;
import lib.modelfile.ModelRoot;
import lib.modelinfo.RevisionInfoWriter;
import lib.revision.RevisionMetadata;
import lib.units.SizeUnits;
import server.file.FileRollback;

/**
 * The server's register of signed-in sessions, and its view of the teamwork repository as those
 * sessions see it: the project files of trunks and branches, their revision lists and process
 * action results, the saving of project records and the creation of branches. It also brings the
 * users in line with the LDAP directory. Sessions are kept in memory under their id until logout,
 * shutdown or {@link #SESSION_TIMEOUT} without use.
 */
public class DiagramLookup
{
	/** A session not used for this long (milliseconds) is ended. */
	public static final long SESSION_TIMEOUT = 12L * 60L * 60L * 1000L;

	private static final DiagramLookup INSTANCE = new DiagramLookup();

	private static final Gson GSON = new Gson();

	/** The storage that revision 1 of a new project counts for, in bytes. */
	public static final long FIRST_REVISION_BYTES = 302080L;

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
				holder.setValid(details.isValid());
				holder.setStatus(expired ? 1 : -1);
				holder.setLicenseType(details.getType());
				holder.setEdition(details.getEdition());
				holder.setVersion(details.getVersion());
				holder.setSerialNumber(details.getSerialNumber());
				if (holder.isValid() && details.getType() == 4)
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

	/**
	 * Gives back the ended session's floating license and forgets its comment-protocol clients.
	 */
	private void release(LicenseHolder holder)
	{
		BackgroundServices.getInstance().unregisterSession(holder.getId());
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
	 * Runs one background task of a session, on the calling thread: the session's user is
	 * reloaded, with the user's other sessions, so what changed of the account while the client
	 * was busy shows. A session that ended meanwhile is left alone (ending it gave back its
	 * license). The work runs in the session's organization when the thread has none.
	 *
	 * @param defaultKey the key of the server's default resources (see app.resource.ResourceKeys)
	 * @param key the key of the task's own resources; the work is logged under it
	 */
	public void process(LicenseHolder task, String defaultKey, String key)
	{
		if (task == null || !isSessionValid(task))
		{
			return;
		}
		boolean entered = enterOrganization(task.getOrganizationId());
		try
		{
			Log2.debug("Session task " + key + " (" + defaultKey + ") for " + task.getName());
			refresh(task, true);
		}
		finally
		{
			if (entered)
			{
				InstanceConfig.setCurrentOrganizationId(null);
			}
		}
	}

	/**
	 * Synchronizes the organization's users with the LDAP directory of the Teamwork module, when
	 * users sign in through LDAP. Each person under the users' parent entry with an email (mail,
	 * else a userPrincipalName of the form name@domain) that has no account here gets one, as an
	 * LDAP user with the "User" role; a person whose "is Teamwork user" attribute says false gets
	 * none. New and existing LDAP users take their active state, Teamwork access and rights from
	 * the directory attributes the module maps them to (see {@link #applyDirectory}); accounts of
	 * other authentication are not touched, and no account is removed. The module records the
	 * time of the attempt, from which the next refresh is planned, also when the directory can't
	 * be read. The sync runs in the default organization when the thread has none.
	 *
	 * @param defaultKey the key of the server's default resources (see app.resource.ResourceKeys)
	 * @param ldapKey the key of the resources of the LDAP refresh (its web application folder);
	 * the sync is logged under it
	 */
	public void syncUsers(String defaultKey, String ldapKey)
	{
		if (!LdapEnabledCheck.isEnabled())
		{
			return;
		}
		boolean entered = enterOrganization(1);
		PersistentTransaction transaction = null;
		try
		{
			TWModule module = TeamworkServerSetup.getModule();
			Map<String, Attributes> entries = null;
			try
			{
				entries = LdapEnabledCheck.getInstance().listUsers(module, directoryAttributes(module));
			}
			catch (NamingException e)
			{
				Log2.error("LDAP sync " + ldapKey + " (" + defaultKey + "): cannot read the directory: " + e);
			}
			if (!DiskUsageAccumulator.isTransactionInProgress())
			{
				transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			}
			int created = 0;
			int updated = 0;
			if (entries != null)
			{
				VPRoleCriteria roleCriteria = new VPRoleCriteria();
				roleCriteria.Name.eq("User");
				VPRole role = roleCriteria.uniqueVPRole();
				for (Map.Entry<String, Attributes> entry : entries.entrySet())
				{
					Attributes attributes = entry.getValue();
					String email = directoryEmail(attributes);
					if (email == null)
					{
						continue;
					}
					VPUser user = findUser(email);
					if (user == null)
					{
						if (Boolean.FALSE.equals(directoryFlag(attributes, module.getLdapIsTeamworkUser())))
						{
							continue;
						}
						user = createLdapUser(email, directoryName(attributes), entry.getKey(), role);
						if (user == null)
						{
							continue;
						}
						created++;
					}
					else if (Boolean.TRUE.equals(user.getLdapAuthentication()))
					{
						user.setLdapDN(entry.getKey());
						updated++;
					}
					else
					{
						continue;
					}
					applyDirectory(user, attributes, module);
					VPUserDAO.save(user);
				}
			}
			module.setLdapLastRefreshTime(new Timestamp(System.currentTimeMillis()));
			TeamworkServerSetup.saveModule();
			if (transaction != null)
			{
				transaction.commit();
			}
			if (entries != null)
			{
				Log2.info("LDAP sync " + ldapKey + ": " + entries.size() + " directory entries, " + created + " users created, " + updated + " updated");
			}
			if (created > 0)
			{
				AuthorLookupMapper.refresh();
			}
			if (updated > 0)
			{
				refreshAll();
			}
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
		}
		finally
		{
			if (entered)
			{
				InstanceConfig.setCurrentOrganizationId(null);
			}
		}
	}

	/**
	 * Gives the thread an organization when it has none (cloud mode, outside a request).
	 *
	 * @return whether it did, so the caller clears it again
	 */
	private static boolean enterOrganization(int organizationId)
	{
		if (InstanceConfig.hasOrganizationContext())
		{
			return false;
		}
		InstanceConfig.setCurrentOrganizationId(organizationId > 0 ? organizationId : 1);
		return true;
	}

	/**
	 * @return the attributes the sync reads: the email and name, and those the module maps
	 */
	private static String[] directoryAttributes(TWModule module)
	{
		Set<String> names = new LinkedHashSet<String>();
		names.add("mail");
		names.add("userPrincipalName");
		names.add("displayName");
		names.add("cn");
		for (String name : new String[] {module.getLdapActive(), module.getLdapIsTeamworkUser(), module.getLdapPermissions(),
			module.getLdapCreateUser(), module.getLdapUpdateUser(), module.getLdapDeleteUser(), module.getLdapCreateProject(),
			module.getLdapUpdateProject(), module.getLdapDeleteProject()})
		{
			if (name != null && name.trim().length() > 0)
			{
				names.add(name.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * A new account of a directory person, in the way administrators create members, but signing
	 * in through LDAP.
	 *
	 * @return the account, not saved yet; null when the email is outside the organization's
	 * allowed domains
	 */
	private static VPUser createLdapUser(String email, String name, String dn, VPRole role)
	{
		VPUser user = UserManager.createUser(email);
		if (user == null)
		{
			return null;
		}
		if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD)
		{
			user.setOrgId(InstanceConfig.getCurrentOrganizationId());
		}
		user.getInfo().setName(name != null ? name : email);
		user.getInfo().setActive(true);
		user.getInfo().setModifiedAt(System.currentTimeMillis());
		user.getInfo().setUserInfoId(IdSequence.getInstance().nextId());
		user.setSystemUser(false);
		user.setAccessTeamwork(true);
		user.setTwActive(true);
		user.setTwId(IdGenerator.generate());
		user.setDefaultAuthentication(false);
		user.setLdapAuthentication(true);
		user.setLdapDN(dn);
		user.setvPRole(role);
		user.setClientEvalExpiryDate(Signatures.sign(user.getTwId(), Signatures.EXPIRY_TIME));
		return user;
	}

	/**
	 * Takes over what the directory says of a user through the attributes the module maps: the
	 * active attribute sets whether the user is active in Teamwork, the "is Teamwork user" one the
	 * Teamwork access. The permissions attribute lists the rights granted by name ("Create user",
	 * "Update user", "Delete user", "Create project", "Update project", "Delete project"; one a
	 * value or separated by commas), any right it leaves out is taken away; a right's own
	 * attribute then decides that right. A boolean attribute is true, yes, on or 1, or false, no,
	 * off or 0; an attribute not mapped, missing or of another value changes nothing.
	 */
	private static void applyDirectory(VPUser user, Attributes entry, TWModule module)
	{
		Boolean active = directoryFlag(entry, module.getLdapActive());
		if (active != null)
		{
			user.setTwActive(active);
		}
		Boolean teamwork = directoryFlag(entry, module.getLdapIsTeamworkUser());
		if (teamwork != null)
		{
			user.setAccessTeamwork(teamwork);
		}
		List<String> permissions = directoryValues(entry, module.getLdapPermissions());
		if (permissions != null)
		{
			Set<String> granted = new HashSet<String>();
			for (String value : permissions)
			{
				for (String permission : value.split(","))
				{
					granted.add(permission.trim().toLowerCase());
				}
			}
			user.setCreateUser(granted.contains("create user"));
			user.setUpdateUser(granted.contains("update user"));
			user.setDeleteUser(granted.contains("delete user"));
			user.setCreateTWProject(granted.contains("create project"));
			user.setUpdateTWProject(granted.contains("update project"));
			user.setDeleteTWProject(granted.contains("delete project"));
		}
		Boolean right = directoryFlag(entry, module.getLdapCreateUser());
		if (right != null)
		{
			user.setCreateUser(right);
		}
		right = directoryFlag(entry, module.getLdapUpdateUser());
		if (right != null)
		{
			user.setUpdateUser(right);
		}
		right = directoryFlag(entry, module.getLdapDeleteUser());
		if (right != null)
		{
			user.setDeleteUser(right);
		}
		right = directoryFlag(entry, module.getLdapCreateProject());
		if (right != null)
		{
			user.setCreateTWProject(right);
		}
		right = directoryFlag(entry, module.getLdapUpdateProject());
		if (right != null)
		{
			user.setUpdateTWProject(right);
		}
		right = directoryFlag(entry, module.getLdapDeleteProject());
		if (right != null)
		{
			user.setDeleteTWProject(right);
		}
		user.getInfo().setModifiedAt(System.currentTimeMillis());
	}

	/**
	 * @return the email of a directory person in lower case, or null
	 */
	private static String directoryEmail(Attributes entry)
	{
		String email = directoryValue(entry, "mail");
		if (email == null)
		{
			String principal = directoryValue(entry, "userPrincipalName");
			email = principal != null && principal.indexOf('@') > 0 ? principal : null;
		}
		return email == null ? null : email.trim().toLowerCase();
	}

	private static String directoryName(Attributes entry)
	{
		String name = directoryValue(entry, "displayName");
		return name != null ? name : directoryValue(entry, "cn");
	}

	/**
	 * @return the first value of the attribute, or null when it is not mapped, missing or empty
	 */
	private static String directoryValue(Attributes entry, String attribute)
	{
		List<String> values = directoryValues(entry, attribute);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @return the text values of the attribute, trimmed; null when the attribute is not mapped or
	 * missing
	 */
	private static List<String> directoryValues(Attributes entry, String attribute)
	{
		if (attribute == null || attribute.trim().length() == 0)
		{
			return null;
		}
		Attribute values = entry.get(attribute.trim());
		if (values == null)
		{
			return null;
		}
		List<String> result = new ArrayList<String>();
		try
		{
			NamingEnumeration<?> all = values.getAll();
			while (all.hasMore())
			{
				Object value = all.next();
				if (value instanceof String && ((String) value).trim().length() > 0)
				{
					result.add(((String) value).trim());
				}
			}
		}
		catch (NamingException e)
		{
			Log2.debug(e);
		}
		return result;
	}

	/**
	 * @return the attribute's value as a flag; null when it is not mapped, missing or no flag
	 */
	private static Boolean directoryFlag(Attributes entry, String attribute)
	{
		String value = directoryValue(entry, attribute);
		if (value == null)
		{
			return null;
		}
		value = value.toLowerCase();
		if (value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1"))
		{
			return Boolean.TRUE;
		}
		if (value.equals("false") || value.equals("no") || value.equals("off") || value.equals("0"))
		{
			return Boolean.FALSE;
		}
		return null;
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
	ProjectHandle accessibleProject(LicenseHolder holder, String twId, String[] error) throws PersistentException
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

	private File revisionFile(ProjectHandle project, int revision, String[] error) throws PersistentException
	{
		return revisionFile(project, revision, "vpp", error);
	}

	/**
	 * Revision files are kept in the yyyyMM folder of their check-in under the project's folder:
	 * the project file as name.v&lt;vpp revision&gt;.vpp, a file of another extension (such as
	 * the change set, .dif) as name.v&lt;revision&gt;.&lt;extension&gt;.
	 */
	static File revisionFile(ProjectHandle project, int revision, String extension, String[] error) throws PersistentException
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
		String fileName = project.getName() + ".v" + ("vpp".equals(extension) ? ((Number) row[0]).intValue() : revision) + "." + extension;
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
		error[0] = "The file " + fileName + " of revision " + revision + " cannot be found.";
		return null;
	}

	static TWProjectRevisionCriteria revisionCriteria(ProjectHandle project) throws PersistentException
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
	 * Lists the files of a trunk or branch as they stood at one of its versions (see
	 * server.file.FileRollback), deleted ones left out; when the session may not read the version,
	 * the answer carries why in its message instead.
	 *
	 * @param request the TW id of the trunk or branch and the version; a version of 0 or less
	 * means the latest
	 * @return null when the database can't be read (which is logged)
	 */
	public FileListResult getFileValues(LicenseHolder holder, StatusRequest request)
	{
		FileListResult result = new FileListResult();
		try
		{
			String[] error = new String[1];
			ProjectHandle project = accessibleProject(holder, request.getProjectId(), error);
			int version = project == null || request.getVersion() > 0 ? request.getVersion() : project.getLatestRevision();
			if (project == null || revisionFile(project, version, error) == null)
			{
				result.setMessage(error[0]);
				return result;
			}
			FileRollback rollback = FileRollback.create(project.getProject(), project);
			rollback.setRevision(version);
			result.setFiles(rollback.getFileInfos(false));
			return result;
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			return null;
		}
	}

	/**
	 * Hands out a copy of the project file of a version of a trunk or branch, made in the folder of
	 * handed-out files (see {@link #deleteFiles(File[])}); the result deletes it when released.
	 *
	 * @param version the revision; 0 or less for the latest
	 * @return null when the session may not read the project or the file can't be found or copied
	 * (which is logged)
	 */
	public ProjectFileResult getProjectFileResult(LicenseHolder holder, String projectId, int version)
	{
		try
		{
			String[] error = new String[1];
			File file = version > 0 ? findProjectFile(holder, projectId, version, error) : findProjectFile(holder, projectId, error);
			if (file == null)
			{
				Log2.debug("Project file of " + projectId + " v" + version + ": " + error[0]);
				return null;
			}
			File folder = handedOutFolder();
			folder.mkdirs();
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			File copy = File.createTempFile("project", dot > 0 ? name.substring(dot) : ".vpp", folder);
			if (!FileCopier.copyFile(file, copy))
			{
				copy.delete();
				Log2.warn("Cannot copy " + file + " to " + copy);
				return null;
			}
			return new ProjectFileResult(copy);
		}
		catch (PersistentException | IOException e)
		{
			Log2.error(e);
			return null;
		}
	}

	/**
	 * Deletes files handed out by {@link #getProjectFileResult}. Any other file, such as one of
	 * the repository, is left as it is (which is logged).
	 */
	public void deleteFiles(File[] files)
	{
		if (files == null)
		{
			return;
		}
		File folder = handedOutFolder().getAbsoluteFile();
		for (File file : files)
		{
			if (file == null)
			{
				continue;
			}
			if (!folder.equals(file.getAbsoluteFile().getParentFile()))
			{
				Log2.warn("Not deleted, not a handed-out file: " + file);
			}
			else if (file.exists() && !file.delete())
			{
				file.deleteOnExit();
			}
		}
	}

	/**
	 * @return the folder of the project file copies handed out to requests
	 */
	private static File handedOutFolder()
	{
		return new File(System.getProperty("java.io.tmpdir"), "vpserver-project-files");
	}

	/**
	 * Commits an uploaded project to a trunk or branch the session may read: merged into the
	 * latest revision, it becomes the next one (see app.merge.RevisionCommit).
	 *
	 * @return the revision made, or why none was
	 */
	public MergeResult mergeProject(LicenseHolder holder, UploadRequest request)
	{
		MergeResult result = new MergeResult();
		try
		{
			String[] error = {commitRefusal(holder)};
			ProjectHandle project = error[0] != null ? null : accessibleProject(holder, request.getProjectId(), error);
			byte[] data = project == null ? null : request.getData();
			if (data == null)
			{
				result.setErrorMessage(project == null ? error[0] : "No project file was uploaded.");
				return result;
			}
			return new RevisionCommit(new SessionRepository(), holder, project, request.getComment()).mergeProject(data);
		}
		catch (PersistentException | IOException | ImportException | RuntimeException e)
		{
			Log2.error(e);
			result.setErrorMessage("Merge failed: " + e.getMessage());
			return result;
		}
	}

	/**
	 * @return why the session may not commit (see SessionValidator; a viewer client's commits are
	 * off), or null
	 */
	private static String commitRefusal(LicenseHolder holder)
	{
		String error = SessionValidator.validate(holder);
		return error == null && !holder.isCommitEnabled() ? "Commits are not enabled for this client." : error;
	}

	/**
	 * Commits a teamwork file (a new content, a new file or folder, or its deletion) to a trunk or
	 * branch the session may read, as its next revision.
	 */
	public MergeTwFileResult mergeTwFile(LicenseHolder holder, MergeTwFileRequest request)
	{
		MergeTwFileResult result = new MergeTwFileResult();
		try
		{
			String[] error = {commitRefusal(holder)};
			ProjectHandle project = error[0] != null ? null : accessibleProject(holder, request.getProjectId(), error);
			if (project == null)
			{
				result.setErrorMessage(error[0]);
				return result;
			}
			return new RevisionCommit(new SessionRepository(), holder, project, request.getComment()).mergeFile(request);
		}
		catch (PersistentException | IOException | RuntimeException e)
		{
			Log2.error(e);
			result.setErrorMessage("Merge file failed: " + e.getMessage());
			return result;
		}
	}

	/**
	 * @return the results of the process actions run on the commits of a trunk or branch, oldest
	 * revision first; none when the session may not read it
	 */
	public ProcessActionResultData[] getFileList(LicenseHolder holder, String projectId)
	{
		return processResults(holder, projectId, null, 0);
	}

	/**
	 * @param modelId the id of the process (model) whose action results are listed
	 * @return the results of that process's actions on the commits of a trunk or branch, oldest
	 * revision first; none when the session may not read it
	 */
	public ProcessActionResultData[] listDiagramFiles(LicenseHolder holder, String projectId, String modelId)
	{
		return processResults(holder, projectId, modelId, 0);
	}

	/**
	 * Like {@link #listDiagramFiles}, for the revisions after the one the client has.
	 *
	 * @param baseVersion the revision the client has; none (null or empty) for all
	 * @return the results; none when the base version is not a number
	 */
	public ProcessActionResultData[] listFilesByVersion(LicenseHolder holder, String projectId, String modelId, String baseVersion)
	{
		int base = 0;
		if (baseVersion != null && baseVersion.trim().length() > 0)
		{
			try
			{
				base = Integer.parseInt(baseVersion.trim());
			}
			catch (NumberFormatException e)
			{
				Log2.debug("Base version not a number: " + baseVersion);
				return new ProcessActionResultData[0];
			}
		}
		return processResults(holder, projectId, modelId, base);
	}

	/**
	 * @param processId only results of this process; null for all
	 * @param afterRevision only results of later revisions
	 */
	private ProcessActionResultData[] processResults(LicenseHolder holder, String projectId, String processId, int afterRevision)
	{
		List<ProcessActionResultData> results = new ArrayList<ProcessActionResultData>();
		try
		{
			ProjectHandle project = accessibleProject(holder, projectId, new String[1]);
			if (project != null)
			{
				TWProjectRevisionCriteria criteria = revisionCriteria(project);
				criteria.Revision.gt(afterRevision);
				criteria.Revision.order(true);
				for (TWProjectRevision revision : criteria.listTWProjectRevision())
				{
					for (TWProcessActionResult record : revision.processActionResults.toArray())
					{
						ProcessActionResultData data = toData(record, revision.getRevision());
						if (processId == null || processId.equals(data.getProcessId()))
						{
							results.add(data);
						}
					}
				}
			}
		}
		catch (PersistentException e)
		{
			Log2.error(e);
		}
		return results.toArray(new ProcessActionResultData[results.size()]);
	}

	/**
	 * The data of a recorded result, the reverse of app.command.CommitSession.copyResult: the
	 * revision, and every text property of the data that the record has a getter of the same name
	 * for.
	 */
	private static ProcessActionResultData toData(TWProcessActionResult record, int revision)
	{
		JsonObject json = new JsonObject();
		json.addProperty("revision", revision);
		for (Method getter : ProcessActionResultData.class.getMethods())
		{
			String name = getter.getName();
			if (!name.startsWith("get") || name.length() < 4 || getter.getParameterTypes().length > 0 || getter.getReturnType() != String.class)
			{
				continue;
			}
			try
			{
				Method own = record.getClass().getMethod(name);
				Object value = own.invoke(record);
				if (value != null)
				{
					json.addProperty(Character.toLowerCase(name.charAt(3)) + name.substring(4), value.toString());
				}
			}
			catch (NoSuchMethodException e)
			{
				// the record does not keep that property
			}
			catch (ReflectiveOperationException e)
			{
				Log2.debug(e);
			}
		}
		return GSON.fromJson(json, ProcessActionResultData.class);
	}

	/**
	 * Creates the teamwork project a request describes, or updates it when a project of the
	 * request's TwId exists: names, description, features and the members and groups with their
	 * "Update project" permission. Creating needs the "Create project" right of the session's user;
	 * it puts the project in the request's folder and writes its revision 1 (see
	 * {@link #writeFirstRevision}), whose storage counts as {@link #FIRST_REVISION_BYTES}.
	 */
	public SaveResult saveProject(LicenseHolder holder, ProjectSaveRequest request)
	{
		SaveResult result = new SaveResult();
		PersistentTransaction transaction = null;
		boolean created = false;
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
			if (project != null && !holder.isAdmin() && !mayUpdate(holder.getUser(), project))
			{
				result.setMessage("You have no permission to update this project.");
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
				created = true;
				project = TWProjectDAO.createTWProject();
				project.setTwId(request.getTwId() != null ? request.getTwId() : IdGenerator.generate());
				project.setProjectId(IdSequence.getInstance().nextId());
				project.setUeXcelerVpId(IdGenerator.generate());
				project.setName(name);
				project.setStatus((short) 0);
				project.setVersion(1);
				project.setDateTime(new Timestamp(System.currentTimeMillis()));
				// the project's files live in a folder of its name in the Projects folder of the repository
				String fileName = "Projects/" + (request.getFileName() != null ? request.getFileName() : name);
				File projects = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Projects");
				File dir = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), fileName);
				if (!isInside(projects, dir) || !isInside(dir, new File(dir, name)))
				{
					throw new IOException("Invalid project file name.");
				}
				project.setProjectDir(fileName);
				project.setScrum(request.isScrum());
				if (request.getFolderId() != null)
				{
					project.setProjectFolder(TWProjectFolderDAO.loadTWProjectFolderByORMID(request.getFolderId()));
				}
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
			if (created)
			{
				writeFirstRevision(project, holder.getUserName());
			}
			if (transaction != null)
			{
				transaction.commit();
			}
			if (created && InstanceConfig.isCloudOrEmbedded())
			{
				// with the caller's transaction open, the usage row joins it
				InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(FIRST_REVISION_BYTES), 'p',
					transaction == null);
			}
			request.setTwId(project.getTwId());
			result.setSuccess(true);
		}
		catch (PersistentException | IOException | ImportException e)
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
	 * Writes revision 1 of a new project: its model file (a model holding only the project element,
	 * with the project's id, name and revision information) and check-in log, named as
	 * {@link #revisionFile} finds them in the yyyyMM folder of today under the project's folder, and
	 * its revision row.
	 */
	private static void writeFirstRevision(TWProject project, String user) throws PersistentException, IOException, ImportException
	{
		long now = System.currentTimeMillis();
		File folder = new File(new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), project.getProjectDir()),
			new SimpleDateFormat("yyyyMM").format(new Date(now)));
		folder.mkdirs();
		ModelElement element = new ModelElement("Project");
		element.setAttribute("id", project.getTwId());
		element.setAttribute("name", project.getName());
		RevisionMetadata info = new RevisionMetadata();
		info.setProjectId(project.getTwId());
		info.setRevision(1);
		info.setUser(user);
		info.setTime(now);
		RevisionInfoWriter.write(info, element);
		ModelRoot root = new ModelRoot();
		root.setProjectData(ModelElementSerializer.serialize(element));
		ModelFile model = ModelFile.open(new File(folder, project.getName() + ".v1.vpp"), false, true);
		try
		{
			model.save(root);
		}
		finally
		{
			model.close();
		}
		Files.write(new File(folder, project.getName() + ".v1.log").toPath(), ProjectLog.buildCheckinHeader(user, now).getBytes(StandardCharsets.UTF_8));
		TWProjectRevision revision = TWProjectRevisionDAO.createTWProjectRevision();
		revision.settWProject(project);
		revision.setRevision(1);
		revision.setVppRevision(1);
		revision.setCheckInUserName(user);
		revision.setCheckInTime(new Timestamp(now));
		TWProjectRevisionDAO.save(revision);
	}

	/**
	 * Creates a branch or tag of a trunk or branch (see app.branch.BranchManager): the session
	 * must be able to read it and, unless a system administrator, have the right to create
	 * branches or tags. BranchManager writes the records and the usage in transactions of its own.
	 *
	 * @return the answer, with the error that stopped it or none when the branch was made
	 */
	public BranchResponse createBranch(LicenseHolder holder, BranchRequest request)
	{
		BranchResponse response = new BranchResponse();
		boolean tag = request.getType() == 1;
		try
		{
			String[] error = new String[1];
			ProjectHandle project = accessibleProject(holder, request.getProjectId(), error);
			if (project == null)
			{
				response.setError(error[0]);
				return response;
			}
			if (!holder.isAdmin())
			{
				UserPermissions permissions = holder.getUser() == null ? null : new UserPermissions(holder.getUser());
				if (permissions == null || !(tag ? permissions.isTwCreateTag() : permissions.isTwCreateBranch()))
				{
					response.setError("You have no permission to create " + (tag ? "tags." : "branches."));
					return response;
				}
			}
			if (request.getName() == null || request.getName().trim().length() == 0)
			{
				response.setError("The " + (tag ? "tag" : "branch") + " name is empty.");
				return response;
			}
			response = new BranchManager().createBranch(new SessionRepository(), holder, request, project);
		}
		catch (PersistentException | RuntimeException e)
		{
			Log2.error(e);
			response = new BranchResponse();
			response.setError("Create " + (tag ? "tag" : "branch") + " failed: " + e.getMessage());
		}
		return response;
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

	/**
	 * As the admin pages allow it: the manager, a user with the "Update project" right (of its own
	 * or of a group), or a member of the project who manages its members.
	 */
	private static boolean mayUpdate(VPUser user, TWProject project)
	{
		if (user == null)
		{
			return false;
		}
		if (user.getManagerRole() || new UserPermissions(user).isUpdateTwProject())
		{
			return true;
		}
		for (VPUser_TWProject member : project.vPUser_TWProject.toArray())
		{
			if (member.getvPUser() != null && member.getvPUser().getId() == user.getId() && Boolean.TRUE.equals(member.getManageMember()))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isInside(File folder, File file) throws IOException
	{
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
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
