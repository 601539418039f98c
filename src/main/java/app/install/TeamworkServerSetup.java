/*
 * Handles a Teamwork server's setup and the features it turns on: it caches the single TWModule
 * record, starts the embedded server, reads feature flags and imports a legacy install into the
 * database. getModule loads or refreshes the shared module, and saveModule writes it back, so
 * module changes elsewhere here follow a getModule, modify, saveModule sequence.
 * importLegacyInstall copies the old repository and archives, then turns the old XML config into
 * LDAP settings, users, groups and projects. finishSetup records the repository folder on the
 * current organization before calling startServer, which reads that folder back. loadFeatures
 * fills the static feature flags that the is/get accessors at the end expose.
 */
package app.install;

import com.vp.vpserver.client.model.install.InstallContext;
import com.vp.vpserver.client.model.install.TeamworkExistingUser;
import com.vp.vpserver.client.rpc.install.InstallControllerException;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWLDAPSetting;
import com.vp.vpserver.server.model.TWLDAPSettingDAO;
import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.TWModuleCriteria;
import com.vp.vpserver.server.model.TWModuleDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPRoleCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.util.Streams;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.orm.PersistentException;

import app.command.Signatures;
import app.command.UserManager;
import app.config.IdSequence;
import app.license.LicenseChecker;
import app.license.LicenseInfo;
import app.license.ServerInstance;
import app.project.FileOps;
import app.project.LoginSessionHelper;
import app.project.PasswordDecryptor;
import app.project.ServerStarter;
import app.project.InstanceConfig;
import app.report.ProjectSyncer;
import app.session.LoginHelper;

import lib.naming.NameValidator;
import common.util.IdGenerator;
import core.log.Log2;
import common.codec.Base64Codec;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * This class is the cache of TWModule, should not allow any DAO operation on
 * TWModule out of this class.
 */
public class TeamworkServerSetup {

	/**
	 * The module instance shared by every caller of getModule and saveModule; null until the first
	 * successful load, and reset to null by clearModule.
	 */
	private static TWModule cachedModule;

	/**
	 * Synchronized so that only one caller loads or refreshes the shared module at a time; returns
	 * null whenever AuthConfig reports that it is disabled.
	 */
	public static synchronized TWModule getModule() {
		if (!AuthConfig.isEnabled()) {
			return null;
		}
		// The first call loads the record, and later calls only refresh the cached instance from
		// the current session.
		if (cachedModule == null) { // first invocation
			try {
				TWModuleCriteria twModuleCriteria = new TWModuleCriteria();
				// Limiting the query to one row means the array below has length 0 or 1.
				twModuleCriteria.setMaxResults(1);
				TWModule[] modules = twModuleCriteria.listTWModule();
				if (modules.length == 1) {
					TeamworkServerSetup.cachedModule = modules[0];
				} else {
					// With no row in the table, a new unsaved module is cached instead; it reaches
					// the database only when saveModule is later called.
					TeamworkServerSetup.cachedModule = TWModuleDAO.createTWModule();
					// there has no module record in this case, save it later
					// after module setup
				}
			} catch (PersistentException pe) {
				// On a load failure the field stays null, so this call returns null and the next
				// call tries the load again.
				Log2.error(pe);
			}
		} else {
			try {
				// cachedModule != null case
				VPServerDesignPersistentManager.instance().getSession().refresh(TeamworkServerSetup.cachedModule, LockMode.NONE);
			} catch (PersistentException e) {
				Log2.error(e);
			} catch (HibernateException e) {
				Log2.error(e);
			}
		}
		return TeamworkServerSetup.cachedModule;
	}

	/**
	 * Copies the archive into toFolder as teamwork.zvpl or teamworkN.zvpl, after first deleting
	 * every earlier archive it can.
	 */
	public static void moveRepositoryArchive(File repositoryArchive, String toFolder) throws IOException {
		// Highest number among old archives that could not be deleted; -1 means none remain.
		int bigNumber = -1;
		File[] files = new File(toFolder).listFiles();
		// listFiles returns null when toFolder is missing or not a directory, and that case is
		// treated as an empty folder.
		int n = files == null ? 0 : files.length;

		for (int i = 0; i < n; i++) {
			File oldTWServerFile = files[i];
			String filename = oldTWServerFile.getName();
			// something similar to teamwork.zvpl, teamwork2.zvpl,
			// teamwork3.zvpl, ...
			if (filename != null && filename.startsWith("teamwork") && filename.endsWith(".zvpl")) {
				String number;
				if (filename.equals("teamwork.zvpl")) {
					number = "0";
				} else {
					// The digits between the prefix and the suffix; for teamwork3.zvpl this is
					// "3".
					number = filename.substring("teamwork".length(), filename.length() - ".zvpl".length());
				}
				try {
					// A name such as teamworkX.zvpl fails to parse, and the empty catch below
					// skips the file.
					int num = Integer.parseInt(number);
					if (num >= 0) {
						// A file that is deleted does not count toward bigNumber; only a file that
						// stays is kept, marked for deletion on exit, and its number is kept in
						// bigNumber.
						if (!oldTWServerFile.delete()) {
							bigNumber = Math.max(bigNumber, num);
							oldTWServerFile.deleteOnExit();
						}
					}
				} catch (Exception e) {

				}
			}
		}
		File newTWServerFile;
		// Example: if teamwork.zvpl cannot be deleted, bigNumber is 0 and the new file is
		// teamwork2.zvpl; if teamwork3.zvpl is stuck, it is teamwork4.zvpl.
		if (bigNumber < 0) {
			newTWServerFile = new File(toFolder, "teamwork.zvpl");
		} else {
			if (bigNumber == 0) { // teamwork.zvpl exists but cannot delete
				newTWServerFile = new File(toFolder, "teamwork2.zvpl");
			} else {
				newTWServerFile = new File(toFolder, "teamwork" + (bigNumber + 1) + ".zvpl");
			}
		}
		FileInputStream archiveInputStream = new FileInputStream(repositoryArchive);
		try {
			// The third argument asks Streams.copy to close the output stream as well; the finally
			// block closes the input stream.
			Streams.copy(archiveInputStream, new FileOutputStream(newTWServerFile), true);
		} finally {
			archiveInputStream.close();
		}
		// The source archive is removed after copying, or marked for deletion on exit if it is
		// locked.
		if (!repositoryArchive.delete()) {
			repositoryArchive.deleteOnExit();
		}
	}

	/**
	 * Writes the cached module, including a freshly created one from getModule, to the database;
	 * nothing happens when no module has been loaded.
	 */
	public static synchronized void saveModule() {
		if (TeamworkServerSetup.cachedModule != null) {
			try {
				TWModuleDAO.save(TeamworkServerSetup.cachedModule);
			} catch (PersistentException e) {
				Log2.error(e);
			}
		}
	}

	/**
	 * Starts the server if the module is enabled and configured, then reads the vpserver.features
	 * properties file from WEB-INF.
	 */
	public static void loadFeatures(ServletContext ctx) {
		TWModule twModule = getModule();
		if (twModule != null && twModule.getEnabled() && twModule.getConfigured()) {
			startServer(ctx.getRealPath("/WEB-INF"));
		}
		try {
			String path = ctx.getRealPath("/WEB-INF");
			File propsFile = new File(path, "vpserver.features");
			// Without the file, the flags and user list keep their earlier values, which start out
			// false and null.
			if (propsFile.exists()) {
				FileInputStream fileInputStream = new FileInputStream(propsFile);
				try {
				Properties props = new Properties();
				props.load(fileInputStream);
				// Only the exact value "true" turns a flag on; a missing key counts as "false".
				bucketEnabled = "true".equals(props.getProperty("bucket", "false"));
				workingLogEnabled = "true".equals(props.getProperty("workinglog", "false"));
				openApiEnabled = "true".equals(props.getProperty("openapi", "false"));

				// The user list is rebuilt only when openapi is on and openapi.users is present;
				// otherwise the earlier array stays.
				if (openApiEnabled) {
					String openApiUsersValue = props.getProperty("openapi.users");
					if (openApiUsersValue != null) {
						List<String> u = new ArrayList<String>();
						// Semicolon-separated and trimmed, so "a; b" gives the array ["a", "b"].
						StringTokenizer st = new StringTokenizer(openApiUsersValue, ";");
						while (st.hasMoreTokens()) {
							u.add(st.nextToken().trim());
						}
						openApiUsers = new String[u.size()];
						u.toArray(openApiUsers);
					}
				}
				} finally {
					fileInputStream.close();
				}
			}
		} catch (Exception e) {
			Log2.warn(e);
		}
	}

	/**
	 * Returns the result of ServerStarter.start, or false if building the settings or starting
	 * throws.
	 */
	public static boolean startServer(String path) {
		Log2.info("startServer: " + path + ", " + InstanceConfig.getCurrentOrganizationId());
		try {
			Properties vpSettings;
			vpSettings = new Properties();
			// At start there is no request, and a request may name no encoding.
			javax.servlet.ServletRequest request = com.vp.vpserver.server.model.VPServerDesignFilter.getServletRequest();
			if (request != null && request.getCharacterEncoding() != null) {
				vpSettings.put("characterEncoding", request.getCharacterEncoding());
			}
			// Reads the repository folder from the current organization, so finishSetup must save
			// the folder before calling this method.
			vpSettings.put("repository", InstanceConfig.getCurrentOrganization().getRepositoryFolder());
			vpSettings.put("debug", String.valueOf(Log2.isDebugEnabled()));
			return ServerStarter.start(vpSettings, path);
		} catch (Exception ex) {
			Log2.error(ex);
		}
		return false;
	}

	/**
	 * A null or blank repository becomes the absolute path of a "repository" folder under path;
	 * any other value is returned as given.
	 */
	private static String resolveRepository(String repository2, String path) {
		if (repository2 == null || repository2.trim().length() <= 0) {
			// use default location
			repository2 = new File(path, "repository").getAbsolutePath();
		}
		return repository2;
	}

	@SuppressWarnings("unchecked")
	public static void importLegacyInstall(InstallContext installContext, String path, File vpServerHome) throws InstallControllerException {
		File oldVPTeamworkProperties = new File(vpServerHome, "WEB-INF/VPTeamwork.properties");
		// With no legacy properties file there is nothing to import, and the method returns
		// without touching the database.
		if (!oldVPTeamworkProperties.exists()) {
			// nothing to add
			return;
		}
		Properties props = new Properties();
		try {
			FileInputStream fileInputStream = new FileInputStream(oldVPTeamworkProperties);
			try {
				props.load(fileInputStream);
			} finally {
				fileInputStream.close();
			}

			// copy the old repository to the new location
			String repository = TeamworkServerSetup.resolveRepository(installContext.getRepositoryFolder(), path);
			String oldRepository = props.getProperty("repository");
			boolean copy = true;
			try {
				// The copy is skipped when both paths resolve to the same canonical file; if that
				// comparison throws, copy stays true.
				copy = !new File(oldRepository).getCanonicalFile().equals(new File(repository).getCanonicalFile());
				if (!copy) {
					Log2.info("Skip copy teamwork repository, new location does not change: " + repository);
				}
			} catch (Exception e) {
				Log2.error(e);
			}
			if (copy) {
				FileOps.copyDirectory(new File(oldRepository), new File(repository));
			}

			// copy zvpl
			File[] files = new File(vpServerHome, "WEB-INF").listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Every .zvpl archive in the old WEB-INF folder is moved into path under its
					// own name.
					if (files[i].getName().endsWith(".zvpl")) {
						// try to rename and move old zvpl
						FileOps.moveFile(files[i], new File(path, files[i].getName()));
					}
				}
			}

			// import Ldap
			File serverConfigFile = new File(repository, "config/serverConfig.xml");
			// Map<LdapInfo id, modified LDAP setting>
			Map<Integer, Integer> modifiedLdapSettings = new HashMap<Integer, Integer>();
			if (serverConfigFile.exists()) {
				XmlReader reader = new XmlReader();
				DataDocument dataDocument = reader.parse(serverConfigFile);
				Iterator<XmlElement> iterator = dataDocument.getRoot().getChildren("LdapInfo");
				while (iterator != null && iterator.hasNext()) {
					XmlElement ldapInfo = iterator.next();
					TWLDAPSetting twlDAPSetting = TWLDAPSettingDAO.createTWLDAPSetting();
					/* set LDAP information */
					twlDAPSetting.setLdapBindDN(ldapInfo.getAttribute("adminUser"));
					twlDAPSetting.setLdapUsersParentEntry(ldapInfo.getAttribute("userParentEntry"));
					XmlElement ldapRepository = ldapInfo.getChild("LdapRepository", 0);
					if (ldapRepository != null) {
						twlDAPSetting.setLdapHost(ldapRepository.getAttribute("host"));
						// Port and host are set only when an LdapRepository child exists.
						twlDAPSetting.setLdapPort(ldapRepository.getInt("port"));
					}
					// An LdapInfo without an id is stored under key -1, and a later one without an
					// id replaces it.
					int id = ldapInfo.getInt("id", -1);
					/* set LDAP mapping */
					XmlElement ldapMapping = ldapInfo.getChild("LdapMapping", 0);
					if (ldapMapping != null) {
						Iterator<XmlElement> entries = ldapMapping.getChildren("Entry");
						while (entries.hasNext()) {
							XmlElement entry = entries.next();
							String key = entry.getAttribute("key");
							String value = entry.getAttribute("value");
							// Mapping keys not listed here are ignored.
							if ("vptw_createUser".equals(key)) {
								twlDAPSetting.setLdapCreateUser(value);
							} else if ("vptw_deleteUser".equals(key)) {
								twlDAPSetting.setLdapDeleteUser(value);
							} else if ("vptw_permissions".equals(key)) {
								twlDAPSetting.setLdapPermissions(value);
							} else if ("vptw_updateUser".equals(key)) {
								twlDAPSetting.setLdapUpdateUser(value);
							} else if ("vptw_createProject".equals(key)) {
								twlDAPSetting.setLdapCreateProject(value);
							} else if ("vptw_updateProject".equals(key)) {
								twlDAPSetting.setLdapUpdateProject(value);
							} else if ("vptw_deleteProject".equals(key)) {
								twlDAPSetting.setLdapDeleteProject(value);
							} else if ("vptw_active".equals(key)) {
								twlDAPSetting.setLdapActive(value);
							} else if ("vptw_isVPTWUser".equals(key)) {
								twlDAPSetting.setLdapIsTeamworkUser(value);
							}
						}
					}
					TWLDAPSettingDAO.save(twlDAPSetting);
					modifiedLdapSettings.put(id, twlDAPSetting.getId());
				}
				reader.close();
			}

			// Importing at least one LDAP setting turns the module from default to LDAP
			// authentication.
			if (modifiedLdapSettings.size() > 0) {
				// need to switch to LDAP authentication
				TWModule twModule = getModule();
				twModule.setDefaultAuthentication(false);
				twModule.setLdapAuthentication(true);
				saveModule();
			}

			// import users
			File teamworkServerFile = new File(repository, "config/teamworkServer.xml");
			if (teamworkServerFile.exists()) {
				TeamworkExistingUser[] existingUsers = installContext.toTeamworkExistingUsersArray();

				VPRoleCriteria criteria = new VPRoleCriteria();
				// Every imported user gets the role named "User".
				criteria.Name.eq("User");
				VPRole role = criteria.uniqueVPRole();

				XmlReader reader = new XmlReader();
				DataDocument dataDocument = reader.parse(teamworkServerFile);
				XmlElement twServerElement = dataDocument.getRoot();
				// When the root marks the file as base64, stored passwords are decoded before use;
				// by default they are not.
				boolean base64 = twServerElement.getBoolean("base64", false);
				XmlElement purgeOption = twServerElement.getChild("PurgeOption", 0);
				// Purge is turned off only when a PurgeOption element exists and says false;
				// otherwise the module's setting is left alone.
				if (purgeOption != null && !purgeOption.getBoolean("purge")) {
					getModule().setPurge(false);
					TeamworkServerSetup.saveModule();
				}
				XmlElement userRepository = twServerElement.getChild("UserRepository", 0);
				// Keyed by the user's id attribute in the XML; the group and project steps below
				// use it to resolve their references.
				HashMap<String, VPUser> idToUsers = new HashMap<String, VPUser>();
				{
					Iterator<XmlElement> iterator = userRepository.getChildren("User");
					while (iterator.hasNext()) {
						XmlElement user = iterator.next();
						String twid = user.getAttribute("userName");

						// Only XML users whose userName matches an install-context user are
						// imported; the loop stops at the first match, and other users are
						// skipped.
						for (int i = 0; i < existingUsers.length; i++) {
							if (existingUsers[i].getUsername().equals(twid)) {
								VPUser vpUser = UserManager.createUser(existingUsers[i].getEmail());
								vpUser.getInfo().setModifiedAt(System.currentTimeMillis());
								vpUser.getInfo().setActive(true);
								vpUser.getInfo().setUserInfoId(IdSequence.getInstance().nextId());
								vpUser.setSystemUser(false);
								vpUser.setAccessTeamwork(true);
								vpUser.setTwActive(user.getBoolean("active"));
								vpUser.setTwId(user.getAttribute("id"));
								// Signs the user's twId together with a fixed long value and
								// stores the result as the client evaluation expiry date.
								vpUser.setClientEvalExpiryDate(Signatures.sign(vpUser.getTwId(), 17164671205000L));
								// A missing AuthenticationMethodType counts as 0, meaning default
								// authentication; any other value means LDAP.
								int authType = 0;
								if (user.hasAttribute("AuthenticationMethodType")) {
									authType = user.getInt("AuthenticationMethodType");
								}
								if (authType == 0) {
									vpUser.setDefaultAuthentication(true);
									vpUser.setLdapAuthentication(false);

									// With no password in the install context, the password comes
									// from the XML; when base64 is off, the passwordUTF8 attribute
									// is stored exactly as read.
									if (existingUsers[i].getPassword() == null) {
										String validUserPassword = user.getAttribute("password");
										String validUserPasswordUTF8 = user.getAttribute("passwordUTF8");
										if (base64) {
											String encodedPassword = new String(Base64Codec.decode(validUserPassword));
											try {
												// passwordUTF8 is preferred and decoded as UTF-8;
												// without it, the decoded password attribute is
												// used, decoded with the platform default charset.
												if (validUserPasswordUTF8 != null) {
													validUserPasswordUTF8 = new String(Base64Codec.decode(validUserPasswordUTF8), "UTF-8");
												} else {
													validUserPasswordUTF8 = encodedPassword;
												}
											} catch (UnsupportedEncodingException e) {
												Log2.error(e);
											}
										}
										vpUser.setPassword(validUserPasswordUTF8);
										vpUser.setIsVPTSPassword(true);
									} else {
										// A password given in the install context is decrypted and
										// replaces the one in the XML.
										vpUser.setPassword(PasswordDecryptor.decrypt(existingUsers[i].getPassword()));
									}
								} else {
									vpUser.setDefaultAuthentication(false);
									vpUser.setLdapAuthentication(true);
									// setting id in vptw is LDAPSetting Id in
									// vpts
									int twid2 = user.getInt("ldapSetting", -1);
									if (twid2 > 0) {
										Integer mappedId = modifiedLdapSettings.get(twid2);
										twid2 = mappedId != null ? mappedId : -1;
									}
									vpUser.setLdapSetting(TWLDAPSettingDAO.getTWLDAPSettingByORMID(twid2));
								}
								vpUser.setvPRole(role);
								vpUser.getInfo().setName(existingUsers[i].getUsername());
								vpUser.getInfo().setEmail(existingUsers[i].getEmail());
								vpUser.getInfo().setModifiedAt(System.currentTimeMillis());
								// import permissions
								Iterator<XmlElement> permIt = user.getChild("UserRights", 0).getChildren("UserRight");
								while (permIt.hasNext()) {
									XmlElement perm = permIt.next();
									boolean granted = perm.getBoolean("enabled");
									if (granted) {
										String permName = perm.getAttribute("name");
										if (permName.equals("Create project")) {
											vpUser.setCreateTWProject(true);
										} else if (permName.equals("Update project")) {
											vpUser.setUpdateTWProject(true);
										} else if (permName.equals("Delete project")) {
											vpUser.setDeleteTWProject(true);
										} else if (permName.equals("Create user")) {
											vpUser.setCreateUser(true);
										} else if (permName.equals("Update user")) {
											vpUser.setUpdateUser(true);
										} else if (permName.equals("Delete user")) {
											vpUser.setDeleteUser(true);
										}
									}
								}
								try {
									VPUserDAO.save(vpUser);
								} catch (PersistentException e) {
									throw new InstallControllerException("Cannot insert user " + vpUser.getInfo().getName() + ": " + e.toString());
								}
								// Only saved users are recorded, so groups and projects can link
								// only to users imported above.
								idToUsers.put(vpUser.getTwId(), vpUser);
								break;
							}
						}
					}
				}

				// import user groups
				HashMap<String, VPUserGroup> idToGroups = new HashMap<String, VPUserGroup>();
				{
					// Every UserGroup is imported, even one whose members were all skipped;
					// unknown member ids are dropped.
					Iterator<XmlElement> iterator = userRepository.getChildren("UserGroup");
					while (iterator.hasNext()) {
						XmlElement group = iterator.next();
						VPUserGroup vpUserGroup = VPUserGroupDAO.createVPUserGroup();
						vpUserGroup.setUserGroupId(IdSequence.getInstance().nextId());
						vpUserGroup.setActive(true);
						vpUserGroup.setName(group.getAttribute("name"));
						vpUserGroup.setTwId(group.getAttribute("id"));

						Iterator<XmlElement> groupUsers = group.getChildren("User");
						while (groupUsers.hasNext()) {
							XmlElement userId = groupUsers.next();
							VPUser vpUser = idToUsers.get(userId.getAttribute("id"));
							if (vpUser != null) {
								vpUserGroup.users.add(vpUser);
							}
						}
						VPUserGroupDAO.save(vpUserGroup);
						idToGroups.put(vpUserGroup.getTwId(), vpUserGroup);
					}
				}

				// import projects
				long importTimestamp = System.currentTimeMillis();
				{
					// Every project is saved with a new project id and a newly generated id; this
					// step assumes a ProjectRepository element exists.
					Iterator<XmlElement> iterator = twServerElement.getChild("ProjectRepository", 0).getChildren("Project");
					while (iterator.hasNext()) {
						XmlElement project = iterator.next();
						TWProject twProject = TWProjectDAO.createTWProject();
						twProject.setProjectId(IdSequence.getInstance().nextId());
						twProject.setUeXcelerVpId(IdGenerator.generate());
						twProject.setTwId(project.getAttribute("id"));
						twProject.setName(project.getAttribute("name"));
						twProject.setDisplayName(twProject.getName());
						twProject.setActive(true);
						String description = project.getAttribute("description");
						// Plain-text descriptions have their newlines turned into <br/>, so "a\nb"
						// becomes "a<br/>b"; text starting with <html or <head is kept as it is.
						if (description != null && !"".equals(description) && !description.startsWith("<html") && !description.startsWith("<head")) {
							description = description.replaceAll("\n", "<br/>");
						}
						twProject.setDescription(description);
						// The dateTime attribute is read as epoch milliseconds.
						twProject.setDateTime(new Timestamp(project.getLong("dateTime")));
						twProject.setProjectDir(project.getAttribute("projectDir"));
						twProject.setPurgeRepositoryCount(project.getInt("purgeRepositoryCount"));
						twProject.setVersion(project.getInt("version"));
						XmlElement projectUsers = project.getChild("ProjectUsers", 0);
						if (projectUsers != null) {
							Iterator<XmlElement> iprojectUsers = projectUsers.getChildren("ProjectUser");
							while (iprojectUsers.hasNext()) {
								XmlElement projectUser = iprojectUsers.next();
								VPUser vpUser = idToUsers.get(projectUser.getAttribute("userId"));
								if (vpUser != null) {
									VPUser_TWProject vpUserTWProject = VPUser_TWProjectDAO.createVPUser_TWProject();
									vpUserTWProject.setvPUser(vpUser);
									vpUserTWProject.setLatestCheckoutVersion(projectUser.getInt("latestCheckoutVersion"));

									// Only the "Update project" right is read; if it appears
									// twice, the later one wins.
									Iterator<XmlElement> iUserRights = projectUser.getChild("UserRights", 0).getChildren("UserRight");
									while (iUserRights.hasNext()) {
										XmlElement userRight = iUserRights.next();
										if (userRight.getAttribute("name").equals("Update project")) {
											vpUserTWProject.setUpdateProject(userRight.getBoolean("enabled"));
										}
									}
									twProject.vPUser_TWProject.add(vpUserTWProject);
								}
							}
						}

						XmlElement projectUserGroups = project.getChild("ProjectUserGroups", 0);
						if (projectUserGroups != null) {
							Iterator<XmlElement> iterator2 = projectUserGroups.getChildren("ProjectUserGroup");
							while (iterator2.hasNext()) {
								XmlElement userGroup = iterator2.next();
								// Groups are looked up by the UserGroupId attribute, which the
								// import step above stores as the group's twId.
								VPUserGroup vpUserGroup = idToGroups.get(userGroup.getAttribute("UserGroupId"));
								if (vpUserGroup != null) {
									VPUserGroup_TWProject vpUserGroupTWProject = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
									vpUserGroupTWProject.setvPUserGroup(vpUserGroup);
									Iterator<XmlElement> iUserRights = userGroup.getChild("UserRights", 0).getChildren("UserRight");
									while (iUserRights.hasNext()) {
										XmlElement userRight = iUserRights.next();
										if (userRight.getAttribute("name").equals("Update project")) {
											vpUserGroupTWProject.setUpdateProject(userRight.getBoolean("enabled"));
										}
									}
									twProject.vPUserGroup_TWProject.add(vpUserGroupTWProject);
								}
							}
						}

						XmlElement branches = project.getChild("Branches", 0);
						if (branches != null) {
							// import branch *info* files
							Iterator<XmlElement> pBranches = branches.getChildren("Branch");
							while (pBranches.hasNext()) {
								XmlElement branch = pBranches.next();
								TWBranch twBranch = TWBranchDAO.createTWBranch();

								twBranch.setBranchName(branch.getAttribute("branchName"));
								twBranch.setProjectDir(branch.getAttribute("projectDir"));

								// The info.xml is resolved against the old repository path, not
								// the new location.
								File projectInfoFile = new File(NameValidator.resolvePath(twBranch.getProjectDir(), oldRepository, false), "info.xml");
								if (!projectInfoFile.exists()) {
									Log2.warn("Missing " + projectInfoFile.getAbsolutePath() + "!");
								}
								XmlReader projectInfoReader = new XmlReader();
								DataDocument projectInfo = projectInfoReader.parse(projectInfoFile);
								if (projectInfoFile.exists() && projectInfo == null) {
									Log2.warn("Cannot open " + projectInfoFile.getAbsolutePath() + "!");
								}
								// A branch is attached to the project only when its info.xml
								// parsed; otherwise it is dropped after the warnings above.
								if (projectInfo != null) {
									XmlElement projectInfoRootElement = projectInfo.getRoot();

									twBranch.setBranchType(projectInfoRootElement.getInt("branchType"));
									String copyFromPath = projectInfoRootElement.getAttribute("copyFromPath");
									twBranch.setCopyFromPath(copyFromPath);
									twBranch.setCopyFromRevision(projectInfoRootElement.getInt("copyFromRevision"));
									twBranch.setDateTime(new Date(projectInfoRootElement.getLong("dateTime")));
									twBranch.setDelete(projectInfoRootElement.getBoolean("deleted"));
									twBranch.setPurgeRepositoryCount(projectInfoRootElement.getInt("purgeRepositoryCount"));
									twBranch.setVersion(projectInfoRootElement.getInt("version"));
									twBranch.setTwId(projectInfoRootElement.getAttribute("projectId"));

									twProject.tWBranch.add(twBranch);
									projectInfoReader.close();
								}
							}
						}
						TWProjectDAO.save(twProject);
						// Every project from one import shares the same importTimestamp.
						ProjectSyncer.sync(twProject.getId(), twProject.getOrgId(), importTimestamp);
					}
				}
				reader.close();
			}

			// cleanup old teamwork config
			FileOps.deleteDirectory(new File(repository, "config"));

		} catch (IOException ex) {
			Log2.error(ex);
		} catch (PersistentException ex) {
			Log2.error(ex);
		}
	}

	/**
	 * The order matters: the repository folder is saved before startServer reads it back, and the
	 * admin session starts last.
	 */
	public static void finishSetup(String repository, String path, HttpServletRequest request) {
		String repositoryFolder = TeamworkServerSetup.resolveRepository(repository, path);
		try {
			VPOrganization organization = InstanceConfig.getCurrentOrganization();
			organization.setRepositoryFolder(repositoryFolder);
			VPOrganizationDAO.save(organization);
		} catch (PersistentException ex) {
			Log2.warn(ex);
		}

		// A missing or expired license is only logged; setup still continues.
		LicenseInfo licenseInfo = findLicense(request);

		if (licenseInfo == null) {
			Log2.warn("License not found.");
		} else if (!LicenseChecker.isNotExpired(licenseInfo.getExpiryDate())) {
			Log2.warn("License expired.");
		}

		// The marker file is resolved against the process's working directory.
		new File(".vpTeamworkServerInfo").delete();

		if (!TeamworkServerSetup.startServer(path)) {
			Log2.warn("Restart server fail.");
		}
		// Opens an admin session on the request's HTTP session, creating one if needed, and builds
		// its permissions.
		LoginSessionHelper.buildPermission(LoginHelper.startAdminSession(request.getSession(true), request.getRemoteAddr(), request.getRequestURL().toString()));
	}

	/**
	 * Copies every LDAP field, bind password included, from the module into the given setting,
	 * overwriting its current values.
	 */
	public static void copyLdapSettings(TWModule twModule, TWLDAPSetting defaultLdapSettings) {
		defaultLdapSettings.setLdapActive(twModule.getLdapActive());
		defaultLdapSettings.setLdapBindDN(twModule.getLdapBindDN());
		defaultLdapSettings.setLdapBindPassword(twModule.getLdapBindPassword());
		defaultLdapSettings.setLdapCreateProject(twModule.getLdapCreateProject());
		defaultLdapSettings.setLdapCreateUser(twModule.getLdapCreateUser());
		defaultLdapSettings.setLdapDeleteProject(twModule.getLdapDeleteProject());
		defaultLdapSettings.setLdapDeleteUser(twModule.getLdapDeleteUser());
		defaultLdapSettings.setLdapHost(twModule.getLdapHost());
		defaultLdapSettings.setLdapIsTeamworkUser(twModule.getLdapIsTeamworkUser());
		defaultLdapSettings.setLdapPermissions(twModule.getLdapPermissions());
		defaultLdapSettings.setLdapPort(twModule.getLdapPort());
		defaultLdapSettings.setLdapUpdateProject(twModule.getLdapUpdateProject());
		defaultLdapSettings.setLdapUpdateUser(twModule.getLdapUpdateUser());
		defaultLdapSettings.setLdapUsersParentEntry(twModule.getLdapUsersParentEntry());
	}

	/**
	 * The webapp's WEB-INF license is tried first, then the working directory; any exception is
	 * logged and returns null.
	 */
	private static LicenseInfo findLicense(HttpServletRequest request) {
		try {
			LicenseInfo licenseInfo = null;

			// try webapp specific license
			String webappPath = request.getSession().getServletContext().getRealPath("/WEB-INF");
			if (webappPath != null) {
				licenseInfo = LicenseChecker.readLicense(new File(webappPath));
			}
			if (licenseInfo == null) {
				// try the current directory
				licenseInfo = LicenseChecker.readLicense(new File("."));
			}
			return licenseInfo;
		} catch (Exception e) {
			Log2.error(e);
		}
		return null;
	}

	/**
	 * Holds whatever instance setServerSettings was last given; null until it is called.
	 */
	private static ServerInstance serverSettings;

	public static void setServerSettings(ServerInstance instance) {
		serverSettings = instance;
	}

	public static ServerInstance getServerSettings() {
		return serverSettings;
	}

	/**
	 * Set by loadFeatures from vpserver.features, and false until it runs.
	 */
	private static boolean bucketEnabled;
	private static boolean openApiEnabled;
	private static boolean workingLogEnabled;

	/**
	 * Names from openapi.users; null until loadFeatures reads a list.
	 */
	private static String[] openApiUsers;

	public static boolean isBucketEnabled() {
		return bucketEnabled;
	}

	public static boolean isWorkingLogEnabled() {
		return workingLogEnabled;
	}

	/**
	 * Exact, case-sensitive name match; false when the open API is off, no list was read, or the
	 * name is null.
	 */
	public static boolean isOpenApiUser(String username) {
		if (openApiEnabled && openApiUsers != null) {
			String[] users = openApiUsers;
			for (String u : users) {
				if (u.equals(username)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the array loadFeatures built, which may be null.
	 */
	public static String[] getOpenApiUsers() {
		return openApiUsers;
	}

	/**
	 * Drops the cache, so the next getModule reloads the record from the database or creates a new
	 * unsaved one.
	 */
	public static void clearModule() {
		TeamworkServerSetup.cachedModule = null;
	}
}
