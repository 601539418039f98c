/*
 * Holds one LDAP configuration as plain mapped properties. These are the connection fields (host,
 * port, secure flag, bind DN and password), the two search base entries for users and groups, and
 * a run of String fields, each giving an attribute tied to one right. Every accessor stores or
 * returns its field with no check or conversion. TWLDAPSettingDAO loads, saves and deletes rows of
 * this type.
 */
package com.vp.vpserver.server.model;

/**
 * An LDAP directory that users sign in with, and the LDAP attributes that give their
 * rights.
 */
public class TWLDAPSetting {

	private int Id;
	private String LdapHost;
	/**
	 * A primitive int, so a setting whose port was never set reads 0 rather than null.
	 */
	private int LdapPort;
	/**
	 * A primitive boolean, false until it is set.
	 */
	private boolean SecureConnection;
	private String LdapBindDN;
	/**
	 * Returned by its getter exactly as stored; this class does no masking or decoding.
	 */
	private String LdapBindPassword;
	private String LdapUsersParentEntry;
	/**
	 * Unlike TWModule, this class keeps a group search base alongside the users one.
	 */
	private String LdapGroupParentEntry;
	/**
	 * From LdapActive to the last field, every value is a String, even where the name reads as yes
	 * or no; nothing in this class interprets them.
	 */
	private String LdapActive;
	private String LdapIsTeamworkUser;
	private String LdapPermissions;
	private String LdapCreateUser;
	private String LdapUpdateUser;
	private String LdapDeleteUser;
	private String LdapCreateProject;
	private String LdapUpdateProject;
	private String LdapDeleteProject;
	/**
	 * TWModule has no counterpart for the fields from here to LdapTwMergeBranch; its attribute
	 * fields stop at LdapDeleteProject.
	 */
	private String LdapAllowAccessLockedContent;
	private String LdapManageRefProject;
	private String LdapChangeProjectOptions;
	private String LdapConfigProjectStereotype;
	private String LdapConfigDefaultTaggedValues;
	private String LdapConfigRequirements;
	private String LdapProjectManagementLookups;
	private String LdapBusinessRuleKeywords;
	private String LdapTwCreateBranch;
	private String LdapTwCreateTag;
	private String LdapTwDeleteBranch;
	private String LdapTwMergeBranch;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getLdapHost() {
		return LdapHost;
	}

	public void setLdapHost(String value) {
		this.LdapHost = value;
	}

	public int getLdapPort() {
		return LdapPort;
	}

	public void setLdapPort(int value) {
		this.LdapPort = value;
	}

	/**
	 * The boolean getter uses the get prefix rather than is, as TWModule's getters do.
	 */
	public boolean getSecureConnection() {
		return SecureConnection;
	}

	public void setSecureConnection(boolean value) {
		this.SecureConnection = value;
	}

	public String getLdapBindDN() {
		return LdapBindDN;
	}

	public void setLdapBindDN(String value) {
		this.LdapBindDN = value;
	}

	public String getLdapBindPassword() {
		return LdapBindPassword;
	}

	public void setLdapBindPassword(String value) {
		this.LdapBindPassword = value;
	}

	public String getLdapUsersParentEntry() {
		return LdapUsersParentEntry;
	}

	public void setLdapUsersParentEntry(String value) {
		this.LdapUsersParentEntry = value;
	}

	public String getLdapGroupParentEntry() {
		return LdapGroupParentEntry;
	}

	public void setLdapGroupParentEntry(String value) {
		this.LdapGroupParentEntry = value;
	}

	public String getLdapActive() {
		return LdapActive;
	}

	public void setLdapActive(String value) {
		this.LdapActive = value;
	}

	public String getLdapIsTeamworkUser() {
		return LdapIsTeamworkUser;
	}

	public void setLdapIsTeamworkUser(String value) {
		this.LdapIsTeamworkUser = value;
	}

	public String getLdapPermissions() {
		return LdapPermissions;
	}

	public void setLdapPermissions(String value) {
		this.LdapPermissions = value;
	}

	public String getLdapCreateUser() {
		return LdapCreateUser;
	}

	public void setLdapCreateUser(String value) {
		this.LdapCreateUser = value;
	}

	public String getLdapUpdateUser() {
		return LdapUpdateUser;
	}

	public void setLdapUpdateUser(String value) {
		this.LdapUpdateUser = value;
	}

	public String getLdapDeleteUser() {
		return LdapDeleteUser;
	}

	public void setLdapDeleteUser(String value) {
		this.LdapDeleteUser = value;
	}

	public String getLdapCreateProject() {
		return LdapCreateProject;
	}

	public void setLdapCreateProject(String value) {
		this.LdapCreateProject = value;
	}

	public String getLdapUpdateProject() {
		return LdapUpdateProject;
	}

	public void setLdapUpdateProject(String value) {
		this.LdapUpdateProject = value;
	}

	public String getLdapDeleteProject() {
		return LdapDeleteProject;
	}

	public void setLdapDeleteProject(String value) {
		this.LdapDeleteProject = value;
	}

	public String getLdapAllowAccessLockedContent() {
		return LdapAllowAccessLockedContent;
	}

	public void setLdapAllowAccessLockedContent(String value) {
		this.LdapAllowAccessLockedContent = value;
	}

	public String getLdapManageRefProject() {
		return LdapManageRefProject;
	}

	public void setLdapManageRefProject(String value) {
		this.LdapManageRefProject = value;
	}

	public String getLdapChangeProjectOptions() {
		return LdapChangeProjectOptions;
	}

	public void setLdapChangeProjectOptions(String value) {
		this.LdapChangeProjectOptions = value;
	}

	public String getLdapConfigProjectStereotype() {
		return LdapConfigProjectStereotype;
	}

	public void setLdapConfigProjectStereotype(String value) {
		this.LdapConfigProjectStereotype = value;
	}

	public String getLdapConfigDefaultTaggedValues() {
		return LdapConfigDefaultTaggedValues;
	}

	public void setLdapConfigDefaultTaggedValues(String value) {
		this.LdapConfigDefaultTaggedValues = value;
	}

	public String getLdapConfigRequirements() {
		return LdapConfigRequirements;
	}

	public void setLdapConfigRequirements(String value) {
		this.LdapConfigRequirements = value;
	}

	public String getLdapProjectManagementLookups() {
		return LdapProjectManagementLookups;
	}

	public void setLdapProjectManagementLookups(String value) {
		this.LdapProjectManagementLookups = value;
	}

	public String getLdapBusinessRuleKeywords() {
		return LdapBusinessRuleKeywords;
	}

	public void setLdapBusinessRuleKeywords(String value) {
		this.LdapBusinessRuleKeywords = value;
	}

	public String getLdapTwCreateBranch() {
		return LdapTwCreateBranch;
	}

	public void setLdapTwCreateBranch(String value) {
		this.LdapTwCreateBranch = value;
	}

	public String getLdapTwCreateTag() {
		return LdapTwCreateTag;
	}

	public void setLdapTwCreateTag(String value) {
		this.LdapTwCreateTag = value;
	}

	public String getLdapTwDeleteBranch() {
		return LdapTwDeleteBranch;
	}

	public void setLdapTwDeleteBranch(String value) {
		this.LdapTwDeleteBranch = value;
	}

	public String getLdapTwMergeBranch() {
		return LdapTwMergeBranch;
	}

	public void setLdapTwMergeBranch(String value) {
		this.LdapTwMergeBranch = value;
	}
}
