/*
 * Stores the module's settings as plain mapped properties, each with a getter and setter that
 * store or return the field unchanged. The fields fall into the state flags Enabled, Configured
 * and Purge, the choice of authentication, and one LDAP connection with its users search base. The
 * rest are String fields giving attributes for user and project rights, and a refresh period with
 * the time of the last refresh.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;

/**
 * The teamwork module's settings: whether it is set up and on, how users authenticate,
 * the default LDAP directory and its refresh, and purging.
 */
public class TWModule {

	private int Id;
	private boolean Enabled;
	private boolean Configured;
	private boolean Purge;
	/**
	 * DefaultAuthentication is a primitive boolean but LdapAuthentication is a Boolean, so only
	 * the LDAP choice can be null, for example on a row where it was never set; unboxing that null
	 * into a boolean throws NullPointerException.
	 */
	private boolean DefaultAuthentication;
	private Boolean LdapAuthentication;
	/**
	 * Unlike TWLDAPSetting, there is no secure-connection flag and no group search base; only one
	 * directory with a users base is described.
	 */
	private String LdapHost;
	private int LdapPort;
	private String LdapBindDN;
	private String LdapBindPassword;
	private String LdapUsersParentEntry;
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
	 * A primitive int, so an unset period reads 0; this class does not fix its unit.
	 */
	private int LdapRefreshPeriod;
	/**
	 * Can be null, for example on a module that has never refreshed, so a caller that combines it
	 * with LdapRefreshPeriod has to handle that case.
	 */
	private Timestamp LdapLastRefreshTime;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public boolean getEnabled() {
		return Enabled;
	}

	public void setEnabled(boolean value) {
		this.Enabled = value;
	}

	public boolean getConfigured() {
		return Configured;
	}

	public void setConfigured(boolean value) {
		this.Configured = value;
	}

	public boolean getPurge() {
		return Purge;
	}

	public void setPurge(boolean value) {
		this.Purge = value;
	}

	public boolean getDefaultAuthentication() {
		return DefaultAuthentication;
	}

	public void setDefaultAuthentication(boolean value) {
		this.DefaultAuthentication = value;
	}

	/**
	 * Returns the boxed value as it is, null included.
	 */
	public Boolean getLdapAuthentication() {
		return LdapAuthentication;
	}

	public void setLdapAuthentication(Boolean value) {
		this.LdapAuthentication = value;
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

	public int getLdapRefreshPeriod() {
		return LdapRefreshPeriod;
	}

	public void setLdapRefreshPeriod(int value) {
		this.LdapRefreshPeriod = value;
	}

	/**
	 * Returns the stored Timestamp object itself, not a copy, so calling setTime on the result
	 * also changes this module's value.
	 */
	public Timestamp getLdapLastRefreshTime() {
		return LdapLastRefreshTime;
	}

	public void setLdapLastRefreshTime(Timestamp value) {
		this.LdapLastRefreshTime = value;
	}
}
