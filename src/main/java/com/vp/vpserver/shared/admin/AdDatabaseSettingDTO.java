/*
 * Holds one set of database connection settings in plain fields, each with a getter and a setter
 * and no checks or other logic. It implements Serializable, so Java serialization writes every
 * field, the password included. Nothing ties the isDbConnectionUrl flag to which fields are
 * filled: the URL fields and the host, port and name fields are all kept as set.
 */
package com.vp.vpserver.shared.admin;

import java.io.Serializable;

/**
 * The database settings of WEB-INF/vpserver.properties: the type (see DatabaseSetup), either a
 * connection URL or host, port and database name, the user and the password, and the same for the
 * workflow engine's database.
 */
public class AdDatabaseSettingDTO implements Serializable {

	/**
	 * Because this value is fixed at 1, Java serialization accepts a class that gained or lost
	 * fields instead of failing, and leaves any missing field at its default.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Integer, so it stays null until set, unlike the primitive flag below.
	 */
	private Integer dbType;
	private boolean isDbConnectionUrl;
	private String dbConnectionUrl;
	private String workflowDbConnectionUrl;
	private String dbHost;
	/**
	 * Kept as text: nothing here parses or range-checks the port.
	 */
	private String dbPort;
	private String dbName;
	private String workflowDbName;
	private String dbUser;
	private String dbPassword;

	public Integer getDbType() {
		return dbType;
	}

	public void setDbType(Integer dbType) {
		this.dbType = dbType;
	}

	/**
	 * The getter is named getIs rather than is, so JavaBeans introspection reports a property
	 * called isDbConnectionUrl.
	 */
	public boolean getIsDbConnectionUrl() {
		return isDbConnectionUrl;
	}

	public void setIsDbConnectionUrl(boolean isDbConnectionUrl) {
		this.isDbConnectionUrl = isDbConnectionUrl;
	}

	public String getDbConnectionUrl() {
		return dbConnectionUrl;
	}

	public void setDbConnectionUrl(String dbConnectionUrl) {
		this.dbConnectionUrl = dbConnectionUrl;
	}

	public String getWorkflowDbConnectionUrl() {
		return workflowDbConnectionUrl;
	}

	public void setWorkflowDbConnectionUrl(String workflowDbConnectionUrl) {
		this.workflowDbConnectionUrl = workflowDbConnectionUrl;
	}

	public String getDbHost() {
		return dbHost;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getWorkflowDbName() {
		return workflowDbName;
	}

	public void setWorkflowDbName(String workflowDbName) {
		this.workflowDbName = workflowDbName;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
}
