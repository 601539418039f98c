package server.database;

import java.sql.Timestamp;
import java.util.List;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.UPVersion;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

import app.command.UserManager;
import app.config.IdSequence;
import app.project.InstanceConfig;
import app.project.Roles;
import common.util.IdGenerator;
import common.version.VersionConstants;
import core.log.Log2;

/**
 * Brings the database that DatabaseSetup configured up to this server's version at start-up.
 * {@link #update(AdDatabaseSettingDTO)} creates or updates the tables from the mappings (the
 * persistent manager does so when it starts) and writes the rows the rest of the start reads when
 * they are missing: the server settings row, the default organization (id 1), its roles
 * (Administrator, Project Controller, User, Other) and, on an embedded server, its two users
 * "Admin" and "vpuser" and its teamwork module (the users' passwords are set by ServerServlet from the stored credentials).
 * {@link #complete()} records the version once the whole start has succeeded.
 */
public class DatabaseUpdater {

	private static final int DEFAULT_ORGANIZATION_ID = 1;

	/**
	 * @return false when the database can't be reached or updated; the cause is logged
	 */
	public boolean update(AdDatabaseSettingDTO settings) {
		Log2.info("Updating database " + (settings.getIsDbConnectionUrl() ? settings.getDbConnectionUrl() : settings.getDbName()));
		try {
			// starting the manager creates or updates the tables
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			PersistentTransaction transaction = session.beginTransaction();
			try {
				ensureServer(session);
				VPOrganization organization = ensureOrganization(session);
				VPRole administrator = ensureRole(session, Roles.ADMINISTRATOR_ROLE, true, true, true);
				ensureRole(session, Roles.PROJECT_CONTROLLER_ROLE, false, true, true);
				VPRole user = ensureRole(session, Roles.USER_ROLE, false, false, false);
				ensureRole(session, Roles.OTHER_ROLE, false, false, false);
				if (isEmbedded()) {
					ensureModule(session);
					ensureUser(session, "Admin", "Admin", administrator, true);
					ensureUser(session, "vpuser", System.getProperty("user.name"), user, false);
				}
				transaction.commit();
				Log2.info("Database is up to date, organization: " + organization.getName());
			} catch (PersistentException | RuntimeException e) {
				transaction.rollback();
				throw e;
			}
			return true;
		} catch (PersistentException | RuntimeException e) {
			Log2.error(e);
			return false;
		} finally {
			// ids handed out above came from a transaction of their own
			IdSequence.reset();
		}
	}

	/**
	 * Records this server's version as the database's once every start-up step after the update
	 * succeeded. A failure is only logged: the next start updates again.
	 */
	public void complete() {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			List<?> recorded = session.createQuery("from " + UPVersion.class.getName() + " where Version = :version")
					.setParameter("version", VersionConstants.VERSION).list();
			if (!recorded.isEmpty()) {
				return;
			}
			PersistentTransaction transaction = session.beginTransaction();
			try {
				UPVersion version = new UPVersion();
				version.setVersion(VersionConstants.VERSION);
				session.save(version);
				transaction.commit();
			} catch (PersistentException | RuntimeException e) {
				transaction.rollback();
				throw e;
			}
			Log2.info("Database updated to version " + VersionConstants.VERSION);
		} catch (PersistentException | RuntimeException e) {
			Log2.error(e);
		}
	}

	private static boolean isEmbedded() {
		InstanceConfig config = InstanceConfig.getInstance();
		return config != null && config.getMode() == InstanceConfig.MODE_EMBEDDED;
	}

	private static void ensureServer(PersistentSession session) {
		if (session.createQuery("from " + VPServer.class.getName()).setMaxResults(1).list().isEmpty()) {
			session.save(new VPServer());
		}
	}

	/**
	 * The teamwork module of an embedded server: it needs no setup, so it is made enabled and
	 * configured, with the server's own user accounts.
	 */
	private static void ensureModule(PersistentSession session) {
		if (session.createQuery("from " + TWModule.class.getName()).setMaxResults(1).list().isEmpty()) {
			TWModule module = new TWModule();
			module.setEnabled(true);
			module.setConfigured(true);
			module.setDefaultAuthentication(true);
			session.save(module);
		}
	}

	/**
	 * The default organization, made when missing: named "Local Repository" on an embedded server
	 * and "Default" elsewhere, with no disk limit (-1) and every pane and right of its members on.
	 * Its folders, expiry and addresses are left to the setup.
	 */
	private static VPOrganization ensureOrganization(PersistentSession session) {
		VPOrganization organization = (VPOrganization) session.get(VPOrganization.class, DEFAULT_ORGANIZATION_ID);
		if (organization != null) {
			return organization;
		}
		organization = new VPOrganization();
		organization.setId(DEFAULT_ORGANIZATION_ID);
		organization.setName(isEmbedded() ? "Local Repository" : "Default");
		organization.setCreateDate(new Timestamp(System.currentTimeMillis()));
		organization.setDiskUsageLimit(-1);
		organization.setOnlineStorageUsageLimit(-1);
		organization.setAllowCreateMember(true);
		organization.setAllowCreateProject(true);
		organization.setVpDesktopOptions(true);
		organization.setShowPaneClassRepository(true);
		organization.setShowPaneDiagramNavigator(true);
		organization.setShowPaneLogicalView(true);
		organization.setShowPaneModelExplorer(true);
		organization.setShowPaneDiagramBacklog(true);
		session.save(organization);
		return organization;
	}

	/**
	 * The system role of that name in the default organization, made when missing.
	 * 
	 * @param admin   whether it administers the server and its users
	 * @param project whether it creates, changes and deletes projects
	 * @param owner   whether it owns and reviews projects
	 */
	private static VPRole ensureRole(PersistentSession session, String name, boolean admin, boolean project, boolean owner) {
		VPRole role = (VPRole) session.createQuery("from " + VPRole.class.getName() + " where Name = :name and orgId = :orgId")
				.setParameter("name", name).setParameter("orgId", DEFAULT_ORGANIZATION_ID).setMaxResults(1).uniqueResult();
		if (role != null) {
			return role;
		}
		role = new VPRole();
		role.setName(name);
		role.setSystemRole(true);
		role.setActive(true);
		role.setAdminSystem(admin);
		role.setAdminRole(admin);
		role.setCreateUser(admin);
		role.setUpdateUser(admin);
		role.setDeleteUser(admin);
		role.setAccessTeamwork(project);
		role.setCreateTWProject(project);
		role.setUpdateTWProject(project);
		role.setDeleteTWProject(project);
		role.setAccessElaborview(owner);
		role.setEvProjectOwner(owner);
		role.setEvReviewer(owner);
		role.setOrgId(DEFAULT_ORGANIZATION_ID);
		session.save(role);
		return role;
	}

	/**
	 * The user of the default organization signing in with that email, made when missing: active,
	 * with teamwork access and the project rights; an admin also administers the server. It has no
	 * password yet; it gets the trial licence of a new user.
	 */
	private static void ensureUser(PersistentSession session, String email, String name, VPRole role, boolean admin) {
		Object existing = session.createQuery("from " + VPUser.class.getName() + " where info.email = :email and orgId = :orgId")
				.setParameter("email", email).setParameter("orgId", DEFAULT_ORGANIZATION_ID).setMaxResults(1).uniqueResult();
		if (existing != null) {
			return;
		}
		VPUserInfo info = new VPUserInfo();
		info.setUserInfoId(IdSequence.getInstance().nextId());
		info.setEmail(email);
		info.setName(name);
		info.setActive(true);
		info.setVpId(IdGenerator.generate());
		info.setBaggageId(IdGenerator.generate());
		info.setModifiedAt(System.currentTimeMillis());

		VPUser user = new VPUser();
		user.setOrgId(DEFAULT_ORGANIZATION_ID);
		user.setInfo(info);
		UserManager.setTrialLicense(user, 30);
		user.setvPRole(role);
		user.setTwId(IdGenerator.generate());
		user.setTwActive(true);
		user.setAccessTeamwork(true);
		user.setDefaultAuthentication(true);
		user.setLdapAuthentication(false);
		user.setEnableTaskNotify(true);
		user.setAdminSystem(admin);
		user.setAdminRole(admin);
		user.setCreateUser(admin);
		user.setUpdateUser(admin);
		user.setDeleteUser(admin);
		user.setManagerRole(admin);
		user.setManagePlugins(admin);
		user.setManageTemplateProjects(admin);
		user.setManageProcessBlueprint(admin);
		user.setCreateTWProject(true);
		user.setUpdateTWProject(true);
		user.setDeleteTWProject(true);
		user.setTwCreateTag(true);
		user.setTwCreateBranch(true);
		user.setTwMergeBranch(true);
		user.setTwDeleteBranch(true);
		user.setAccessElaborview(true);
		user.setEvActive(true);
		user.setEvProjectOwner(true);
		user.setEvReviewer(true);
		session.save(info);
		session.save(user);
	}
}
