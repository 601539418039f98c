package com.vp.vpserver.server.model;

/**
 * The floating licence module of an organization and the email address of its mail admin.
 */
public class FLModule {

	private int Id;
	private String MailAdminEmail;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getMailAdminEmail() {
		return MailAdminEmail;
	}

	public void setMailAdminEmail(String value) {
		this.MailAdminEmail = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
