/*
 * Moves LDAP settings between the client-side TSLDAPSetting and the persisted TWLDAPSetting, and
 * applies a saved setting to the Teamwork module. The two copy methods carry the same fields in
 * each direction, but the id is copied only toward the client. The save path chooses create or
 * update from the client object's UI data state and persists the row. It then copies the
 * connection and permission fields into the module, switches the module to LDAP authentication,
 * and calls AppContextListener.refresh() so the LDAP refresh task starts or refreshes.
 */
package app.session;

import com.vp.vpserver.client.model.teamworkserver.TSLDAPSetting;
import com.vp.vpserver.server.model.TWLDAPSetting;
import com.vp.vpserver.server.model.TWLDAPSettingDAO;
import com.vp.vpserver.server.model.TWModule;

import org.orm.PersistentException;

import app.install.TeamworkServerSetup;
import app.project.WebDevModelRegistry;

public class LdapSettingMapper {

    /**
     * Copies every setting field except the id, which the DAO-created or loaded target already
     * has; the source object is only read.
     */
    public static void copyToServerSetting(TSLDAPSetting source, TWLDAPSetting target) {
		target.setLdapActive(source.getLdapActive());
		target.setLdapBindDN(source.getLdapBindDN());
		target.setLdapBindPassword(source.getLdapBindPassword());
		target.setLdapCreateProject(source.getLdapCreateProject());
		target.setLdapCreateUser(source.getLdapCreateUser());
		target.setLdapDeleteProject(source.getLdapDeleteProject());
		target.setLdapDeleteUser(source.getLdapDeleteUser());
		target.setLdapGroupParentEntry(source.getLdapGroupParentEntry());
		target.setLdapHost(source.getLdapHost());
		target.setLdapIsTeamworkUser(source.getLdapIsTeamworkUser());
		target.setLdapPermissions(source.getLdapPermissions());
		target.setLdapPort(source.getLdapPort());
		target.setLdapUpdateProject(source.getLdapUpdateProject());
		target.setLdapUpdateUser(source.getLdapUpdateUser());
		target.setLdapUsersParentEntry(source.getLdapUsersParentEntry());
        target.setLdapAllowAccessLockedContent(source.getLdapAllowAccessLockedContent());
        target.setLdapManageRefProject(source.getLdapManageRefProject());
        target.setLdapChangeProjectOptions(source.getLdapChangeProjectOptions());
        target.setLdapConfigProjectStereotype(source.getLdapConfigProjectStereotype());
        target.setLdapConfigDefaultTaggedValues(source.getLdapConfigDefaultTaggedValues());
        target.setLdapConfigRequirements(source.getLdapConfigRequirements());
        target.setLdapProjectManagementLookups(source.getLdapProjectManagementLookups());
        target.setLdapBusinessRuleKeywords(source.getLdapBusinessRuleKeywords());
        target.setLdapTwCreateBranch(source.getLdapTwCreateBranch());
        target.setLdapTwCreateTag(source.getLdapTwCreateTag());
        target.setLdapTwDeleteBranch(source.getLdapTwDeleteBranch());
        target.setLdapTwMergeBranch(source.getLdapTwMergeBranch());
        target.setSecureConnection(source.getSecureConnection());
    }

    public static void copyToClientSetting(TWLDAPSetting source, TSLDAPSetting target) {
		
		// The copy is wrapped in loading() and loaded() on the target. Unlike copyToServerSetting,
		// it also sets the id, so the client object refers to the persisted row.
		target.loading();
    target.setId(source.getId());
    target.setLdapActive(source.getLdapActive());
    target.setLdapBindDN(source.getLdapBindDN());
    target.setLdapBindPassword(source.getLdapBindPassword());
    target.setLdapCreateProject(source.getLdapCreateProject());
    target.setLdapCreateUser(source.getLdapCreateUser());
    target.setLdapDeleteProject(source.getLdapDeleteProject());
    target.setLdapDeleteUser(source.getLdapDeleteUser());
    target.setLdapGroupParentEntry(source.getLdapGroupParentEntry());
    target.setLdapHost(source.getLdapHost());
    target.setLdapIsTeamworkUser(source.getLdapIsTeamworkUser());
    target.setLdapPermissions(source.getLdapPermissions());
    target.setLdapPort(source.getLdapPort());
    target.setLdapUpdateProject(source.getLdapUpdateProject());
    target.setLdapUpdateUser(source.getLdapUpdateUser());
    target.setLdapUsersParentEntry(source.getLdapUsersParentEntry());
    target.setLdapAllowAccessLockedContent(source.getLdapAllowAccessLockedContent());
    target.setLdapManageRefProject(source.getLdapManageRefProject());
    target.setLdapChangeProjectOptions(source.getLdapChangeProjectOptions());
    target.setLdapConfigProjectStereotype(source.getLdapConfigProjectStereotype());
    target.setLdapConfigDefaultTaggedValues(source.getLdapConfigDefaultTaggedValues());
    target.setLdapConfigRequirements(source.getLdapConfigRequirements());
    target.setLdapProjectManagementLookups(source.getLdapProjectManagementLookups());
    target.setLdapBusinessRuleKeywords(source.getLdapBusinessRuleKeywords());
    target.setLdapTwCreateBranch(source.getLdapTwCreateBranch());
    target.setLdapTwCreateTag(source.getLdapTwCreateTag());
    target.setLdapTwDeleteBranch(source.getLdapTwDeleteBranch());
    target.setLdapTwMergeBranch(source.getLdapTwMergeBranch());
    target.setSecureConnection(source.getSecureConnection());
		
		target.loaded();
	}

	/**
	 * Saves a new or modified setting (force: also one unchanged since it was loaded) and makes it
	 * the Teamwork module's LDAP sign-in: the module takes its directory and attribute names,
	 * users sign in through LDAP, and a sync of the directory's users is requested.
	 */
	public static void saveSetting(TSLDAPSetting settingBO, boolean force) throws PersistentException {
		// With state 1, a row is created, saved and copied back, so settingBO receives its new id.
		// With state 5, updateWebSetting saves the changes. With any other state, the row is
		// loaded unchanged and the method returns below unless force is set.
		int state = settingBO.getUIDataState();
		TWLDAPSetting setting = state == 1 ? createWebSetting(settingBO) : updateWebSetting(settingBO);
		if (state == 1) {
			TWLDAPSettingDAO.save(setting);
			copyToClientSetting(setting, settingBO);
		}
		// With force, even an unchanged setting is applied to the module; this is how
		// loadSetting(id, true) reapplies a stored setting.
		if (state != 1 && state != 5 && !force) {
			return;
		}
		// Only the connection, bind, user-entry, active, permission and user/project create,
		// update and delete fields reach the module; the other fields stay only in the setting
		// row.
		TWModule module = TeamworkServerSetup.getModule();
		module.setLdapHost(setting.getLdapHost());
		module.setLdapPort(setting.getLdapPort());
		module.setLdapBindDN(setting.getLdapBindDN());
		module.setLdapBindPassword(setting.getLdapBindPassword());
		module.setLdapUsersParentEntry(setting.getLdapUsersParentEntry());
		module.setLdapActive(setting.getLdapActive());
		module.setLdapIsTeamworkUser(setting.getLdapIsTeamworkUser());
		module.setLdapPermissions(setting.getLdapPermissions());
		module.setLdapCreateUser(setting.getLdapCreateUser());
		module.setLdapUpdateUser(setting.getLdapUpdateUser());
		module.setLdapDeleteUser(setting.getLdapDeleteUser());
		module.setLdapCreateProject(setting.getLdapCreateProject());
		module.setLdapUpdateProject(setting.getLdapUpdateProject());
		module.setLdapDeleteProject(setting.getLdapDeleteProject());
		// Turning LDAP on here also turns default authentication off, so every save that reaches
		// this point leaves the module on LDAP sign-in.
		module.setDefaultAuthentication(false);
		module.setLdapAuthentication(true);
		TeamworkServerSetup.saveModule();
		// instance is null until the servlet listener has been constructed; in that case the
		// module is saved without touching the refresh task.
		if (AppContextListener.instance != null) {
			AppContextListener.instance.refresh();
		}
	}

	/**
	 * Returns null for an id of zero or less, or when no row is found. Otherwise the new client
	 * object is registered in WebDevModelRegistry against the row before any forced save.
	 */
	public static TSLDAPSetting loadSetting(int id, boolean force) throws PersistentException {
		TSLDAPSetting settingBO = null;
		TWLDAPSetting setting = id > 0 ? TWLDAPSettingDAO.loadTWLDAPSettingByORMID(id) : null;
		if (setting != null) {
			settingBO = new TSLDAPSetting();
			copyToClientSetting(setting, settingBO);
			WebDevModelRegistry.getInstance().putModel(setting, settingBO);

			if (force) {
				saveSetting(settingBO, force);
			}
		}
		return settingBO;
	}

	public static TSLDAPSetting loadSetting(int id) throws PersistentException {
		return loadSetting(id, false);
	}

	public static TWLDAPSetting createWebSetting(TSLDAPSetting setting) throws PersistentException {
		TWLDAPSetting webSetting = null;
		// Returns null without calling the DAO unless the state is 1; the new row is not saved
		// here, because saveSetting does that.
		if (setting.getUIDataState() == 1) {
			setting.saving();

            webSetting = TWLDAPSettingDAO.createTWLDAPSetting();
            copyToServerSetting(setting, webSetting);

			setting.loaded();
		}
		return webSetting;
	}

	public static TWLDAPSetting updateWebSetting(TSLDAPSetting setting) throws PersistentException {
		// The row is loaded whatever the state, but only state 5 copies and saves the changes; any
		// other state gets the stored row back unchanged.
		TWLDAPSetting webSetting = TWLDAPSettingDAO.loadTWLDAPSettingByORMID(setting.getId());

		if (setting.getUIDataState() == 5) {
			setting.saving();

            copyToServerSetting(setting, webSetting);
            TWLDAPSettingDAO.save(webSetting);

			setting.loaded();
		}
		return webSetting;
	}

	public static boolean deleteWebSetting(TSLDAPSetting setting) throws PersistentException {
		boolean deleted = false;
		// Only state 6 with a positive id and an existing row reaches the DAO; the result is
		// whatever TWLDAPSettingDAO.delete reports, and false in every other case.
		if (setting.getUIDataState() == 6) {
			TWLDAPSetting webSetting = setting.getId() > 0 ? TWLDAPSettingDAO.loadTWLDAPSettingByORMID(setting.getId()) : null;
			if (webSetting != null) {
				deleted = true;
				if (deleted) {
                    deleted = TWLDAPSettingDAO.delete(webSetting);
				}
			}
		}

		return deleted;
	}
}
