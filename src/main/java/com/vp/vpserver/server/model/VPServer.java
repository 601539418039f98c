/*
 * Plain bean for the server's settings, read and written through its getters and setters; unlike
 * VPRole, VPUser and the process models, it has no orgId, so it is tied to no organization.
 */
package com.vp.vpserver.server.model;

/**
 * The server's own settings: its folders, and the SMTP host and address that its mail is sent
 * through and from.
 */
public class VPServer {

	private int Id;
	private String MailHost;
	private String MailServerEmail;
	private String LogFolder;
	private String TempFolder;
	/**
	 * Each folder is kept as a plain string; nothing here checks that it exists or turns it into a
	 * File.
	 */
	private String FilesFolder;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getMailHost() {
		return MailHost;
	}

	public void setMailHost(String value) {
		this.MailHost = value;
	}

	public String getMailServerEmail() {
		return MailServerEmail;
	}

	public void setMailServerEmail(String value) {
		this.MailServerEmail = value;
	}

	public String getLogFolder() {
		return LogFolder;
	}

	public void setLogFolder(String value) {
		this.LogFolder = value;
	}

	public String getTempFolder() {
		return TempFolder;
	}

	public void setTempFolder(String value) {
		this.TempFolder = value;
	}

	public String getFilesFolder() {
		return FilesFolder;
	}

	public void setFilesFolder(String value) {
		this.FilesFolder = value;
	}
}
