/*
 * Holds the LDAP server and attribute-mapping settings as a change-tracking model. Each field has
 * a plain getter and a setter. Every setter compares the old and new value with the inherited
 * isEqual, stores the new value, and then calls the inherited modified(). The only shared state is
 * the base class's UI data state, which moves to modified only when it was loaded. The expected
 * order is loading(), the setters that fill the model, then loaded(); setter calls after that mark
 * the model modified until saving() and loaded() run again.
 */
package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

/**
 * Change-tracking model of the LDAP setting: the server (host, port, whether the connection is
 * secure), the bind DN and password, the parent entries of users and groups, and the LDAP
 * attributes that give a user's activity, Teamwork user flag and permissions. Every setter returns
 * early when the value does not change, so modified() fires only on a real change.
 */
public class TSLDAPSetting extends AbstractWebDevModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, so on a fresh model setId(0) counts as no change and the state stays as it was.
	 */
	private int id;
	/**
	 * Null until set; the other String fields start the same way.
	 */
	private String ldapHost;
	/**
	 * Starts at 0 until a port is set.
	 */
	private int ldapPort;
	/**
	 * False until set, so setSecureConnection(false) on a fresh model stores nothing new.
	 */
	private boolean secureConnection;
	private String ldapBindDN;
	/**
	 * Stored exactly as given; the getter returns the same string with no conversion.
	 */
	private String ldapBindPassword;
	private String ldapUsersParentEntry;
	private String ldapGroupParentEntry;
	private String ldapActive;
	private String ldapIsTeamworkUser;
	private String ldapPermissions;
	/**
	 * This field and the ones after it hold one LDAP attribute name per permission, and each
	 * follows the same setter pattern.
	 */
	private String ldapCreateUser;
	private String ldapUpdateUser;
	private String ldapDeleteUser;
	private String ldapCreateProject;
	private String ldapUpdateProject;
	private String ldapDeleteProject;
	private String ldapAllowAccessLockedContent;
	private String ldapManageRefProject;
	private String ldapChangeProjectOptions;
	private String ldapConfigProjectStereotype;
	private String ldapConfigDefaultTaggedValues;
	private String ldapConfigRequirements;
	private String ldapProjectManagementLookups;
	private String ldapBusinessRuleKeywords;
	private String ldapTwCreateBranch;
	private String ldapTwCreateTag;
	private String ldapTwDeleteBranch;
	private String ldapTwMergeBranch;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// The two ints are autoboxed to Integer before equals runs, so the values are compared,
		// not the references. For example, an id of 7 set to 7 returns here; set to 8 it goes on
		// to the assignment.
		if (isEqual(this.id, id)) {
			return;
		}
		this.id = id;
		// The assignment happens whatever the state is. modified() only changes a loaded model to
		// modified, so a new model or one being loaded keeps its state, but the new id is still
		// stored.
		modified();
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String ldapHost) {
		// Strings are compared with equals, so the same text in another String instance is no
		// change. Two nulls are equal as well, but null and a non-null host count as a change.
		if (isEqual(this.ldapHost, ldapHost)) {
			return;
		}
		this.ldapHost = ldapHost;
		modified();
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		// On a loaded model with port 389, setLdapPort(389) returns here and the state stays
		// loaded. setLdapPort(636) stores 636 and moves the state to modified.
		if (isEqual(this.ldapPort, ldapPort)) {
			return;
		}
		this.ldapPort = ldapPort;
		modified();
	}

	public boolean getSecureConnection() {
		return secureConnection;
	}

	public void setSecureConnection(boolean secureConnection) {
		// Both flags are boxed to Boolean, so true compared with true returns early.
		if (isEqual(this.secureConnection, secureConnection)) {
			return;
		}
		this.secureConnection = secureConnection;
		// Called only after the value has really changed, so toggling the flag twice still leaves
		// a loaded model modified. The setters never compare against the loaded values.
		modified();
	}

	public String getLdapBindDN() {
		return ldapBindDN;
	}

	public void setLdapBindDN(String ldapBindDN) {
		if (isEqual(this.ldapBindDN, ldapBindDN)) {
			return;
		}
		this.ldapBindDN = ldapBindDN;
		modified();
	}

	public String getLdapBindPassword() {
		return ldapBindPassword;
	}

	public void setLdapBindPassword(String ldapBindPassword) {
		// Compared like the other strings, so setting the current password again does not mark the
		// model modified.
		if (isEqual(this.ldapBindPassword, ldapBindPassword)) {
			return;
		}
		this.ldapBindPassword = ldapBindPassword;
		modified();
	}

	public String getLdapUsersParentEntry() {
		return ldapUsersParentEntry;
	}

	public void setLdapUsersParentEntry(String ldapUsersParentEntry) {
		if (isEqual(this.ldapUsersParentEntry, ldapUsersParentEntry)) {
			return;
		}
		this.ldapUsersParentEntry = ldapUsersParentEntry;
		modified();
	}

	public String getLdapGroupParentEntry() {
		return ldapGroupParentEntry;
	}

	public void setLdapGroupParentEntry(String ldapGroupParentEntry) {
		if (isEqual(this.ldapGroupParentEntry, ldapGroupParentEntry)) {
			return;
		}
		this.ldapGroupParentEntry = ldapGroupParentEntry;
		modified();
	}

	public String getLdapActive() {
		return ldapActive;
	}

	public void setLdapActive(String ldapActive) {
		// Holds an attribute name, not a flag. The value is kept as text and is not read or
		// interpreted here.
		if (isEqual(this.ldapActive, ldapActive)) {
			return;
		}
		this.ldapActive = ldapActive;
		modified();
	}

	public String getLdapIsTeamworkUser() {
		return ldapIsTeamworkUser;
	}

	public void setLdapIsTeamworkUser(String ldapIsTeamworkUser) {
		if (isEqual(this.ldapIsTeamworkUser, ldapIsTeamworkUser)) {
			return;
		}
		this.ldapIsTeamworkUser = ldapIsTeamworkUser;
		modified();
	}

	public String getLdapPermissions() {
		return ldapPermissions;
	}

	public void setLdapPermissions(String ldapPermissions) {
		// Same pattern. Setting null when the field is already null returns early, so clearing an
		// unset attribute is no change.
		if (isEqual(this.ldapPermissions, ldapPermissions)) {
			return;
		}
		this.ldapPermissions = ldapPermissions;
		modified();
	}

	public String getLdapCreateUser() {
		return ldapCreateUser;
	}

	public void setLdapCreateUser(String ldapCreateUser) {
		if (isEqual(this.ldapCreateUser, ldapCreateUser)) {
			return;
		}
		this.ldapCreateUser = ldapCreateUser;
		modified();
	}

	public String getLdapUpdateUser() {
		return ldapUpdateUser;
	}

	public void setLdapUpdateUser(String ldapUpdateUser) {
		if (isEqual(this.ldapUpdateUser, ldapUpdateUser)) {
			return;
		}
		this.ldapUpdateUser = ldapUpdateUser;
		modified();
	}

	public String getLdapDeleteUser() {
		return ldapDeleteUser;
	}

	public void setLdapDeleteUser(String ldapDeleteUser) {
		if (isEqual(this.ldapDeleteUser, ldapDeleteUser)) {
			return;
		}
		this.ldapDeleteUser = ldapDeleteUser;
		modified();
	}

	public String getLdapCreateProject() {
		return ldapCreateProject;
	}

	public void setLdapCreateProject(String ldapCreateProject) {
		if (isEqual(this.ldapCreateProject, ldapCreateProject)) {
			return;
		}
		this.ldapCreateProject = ldapCreateProject;
		modified();
	}

	public String getLdapUpdateProject() {
		return ldapUpdateProject;
	}

	public void setLdapUpdateProject(String ldapUpdateProject) {
		if (isEqual(this.ldapUpdateProject, ldapUpdateProject)) {
			return;
		}
		this.ldapUpdateProject = ldapUpdateProject;
		modified();
	}

	public String getLdapDeleteProject() {
		return ldapDeleteProject;
	}

	public void setLdapDeleteProject(String ldapDeleteProject) {
		if (isEqual(this.ldapDeleteProject, ldapDeleteProject)) {
			return;
		}
		this.ldapDeleteProject = ldapDeleteProject;
		modified();
	}

	public String getLdapAllowAccessLockedContent() {
		return ldapAllowAccessLockedContent;
	}

	public void setLdapAllowAccessLockedContent(String ldapAllowAccessLockedContent) {
		// The long names change nothing: the check is the same null-safe equals comparison as for
		// every other field.
		if (isEqual(this.ldapAllowAccessLockedContent, ldapAllowAccessLockedContent)) {
			return;
		}
		this.ldapAllowAccessLockedContent = ldapAllowAccessLockedContent;
		modified();
	}

	public String getLdapManageRefProject() {
		return ldapManageRefProject;
	}

	public void setLdapManageRefProject(String ldapManageRefProject) {
		if (isEqual(this.ldapManageRefProject, ldapManageRefProject)) {
			return;
		}
		this.ldapManageRefProject = ldapManageRefProject;
		modified();
	}

	public String getLdapChangeProjectOptions() {
		return ldapChangeProjectOptions;
	}

	public void setLdapChangeProjectOptions(String ldapChangeProjectOptions) {
		if (isEqual(this.ldapChangeProjectOptions, ldapChangeProjectOptions)) {
			return;
		}
		this.ldapChangeProjectOptions = ldapChangeProjectOptions;
		modified();
	}

	public String getLdapConfigProjectStereotype() {
		return ldapConfigProjectStereotype;
	}

	public void setLdapConfigProjectStereotype(String ldapConfigProjectStereotype) {
		if (isEqual(this.ldapConfigProjectStereotype, ldapConfigProjectStereotype)) {
			return;
		}
		this.ldapConfigProjectStereotype = ldapConfigProjectStereotype;
		modified();
	}

	public String getLdapConfigDefaultTaggedValues() {
		return ldapConfigDefaultTaggedValues;
	}

	public void setLdapConfigDefaultTaggedValues(String ldapConfigDefaultTaggedValues) {
		if (isEqual(this.ldapConfigDefaultTaggedValues, ldapConfigDefaultTaggedValues)) {
			return;
		}
		this.ldapConfigDefaultTaggedValues = ldapConfigDefaultTaggedValues;
		modified();
	}

	public String getLdapConfigRequirements() {
		return ldapConfigRequirements;
	}

	public void setLdapConfigRequirements(String ldapConfigRequirements) {
		if (isEqual(this.ldapConfigRequirements, ldapConfigRequirements)) {
			return;
		}
		this.ldapConfigRequirements = ldapConfigRequirements;
		modified();
	}

	public String getLdapProjectManagementLookups() {
		return ldapProjectManagementLookups;
	}

	public void setLdapProjectManagementLookups(String ldapProjectManagementLookups) {
		if (isEqual(this.ldapProjectManagementLookups, ldapProjectManagementLookups)) {
			return;
		}
		this.ldapProjectManagementLookups = ldapProjectManagementLookups;
		// A set made while the model is being saved does not move it to modified, because
		// modified() acts only on the loaded state.
		modified();
	}

	public String getLdapBusinessRuleKeywords() {
		return ldapBusinessRuleKeywords;
	}

	public void setLdapBusinessRuleKeywords(String ldapBusinessRuleKeywords) {
		if (isEqual(this.ldapBusinessRuleKeywords, ldapBusinessRuleKeywords)) {
			return;
		}
		this.ldapBusinessRuleKeywords = ldapBusinessRuleKeywords;
		modified();
	}

	public String getLdapTwCreateBranch() {
		return ldapTwCreateBranch;
	}

	public void setLdapTwCreateBranch(String ldapTwCreateBranch) {
		if (isEqual(this.ldapTwCreateBranch, ldapTwCreateBranch)) {
			return;
		}
		this.ldapTwCreateBranch = ldapTwCreateBranch;
		modified();
	}

	public String getLdapTwCreateTag() {
		return ldapTwCreateTag;
	}

	public void setLdapTwCreateTag(String ldapTwCreateTag) {
		if (isEqual(this.ldapTwCreateTag, ldapTwCreateTag)) {
			return;
		}
		this.ldapTwCreateTag = ldapTwCreateTag;
		modified();
	}

	public String getLdapTwDeleteBranch() {
		return ldapTwDeleteBranch;
	}

	public void setLdapTwDeleteBranch(String ldapTwDeleteBranch) {
		if (isEqual(this.ldapTwDeleteBranch, ldapTwDeleteBranch)) {
			return;
		}
		this.ldapTwDeleteBranch = ldapTwDeleteBranch;
		modified();
	}

	public String getLdapTwMergeBranch() {
		return ldapTwMergeBranch;
	}

	public void setLdapTwMergeBranch(String ldapTwMergeBranch) {
		// Like every setter here, it returns before modified(). Writing back the current value,
		// for example from a form refresh, leaves a loaded model loaded.
		if (isEqual(this.ldapTwMergeBranch, ldapTwMergeBranch)) {
			return;
		}
		this.ldapTwMergeBranch = ldapTwMergeBranch;
		modified();
	}
}
