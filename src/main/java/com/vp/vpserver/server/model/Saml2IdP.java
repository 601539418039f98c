package com.vp.vpserver.server.model;

/**
 * A SAML 2 identity provider that an organization signs its users in with; at most one is
 * active. Users bound to it hold its Id in VPUser.saml2IdPId.
 */
public class Saml2IdP {

	private int Id;
	private int orgId;
	private String name;
	private boolean active;
	private String ssoUrl;
	private String baseUrl;
	private String entityIdSuffix;
	private String certificate;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	/** The provider's single sign-on URL. */
	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String value) {
		this.ssoUrl = value;
	}

	/** This server's base URL as the provider knows it; null for the organization's own. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String value) {
		this.baseUrl = value;
	}

	/** What follows the base URL (without its last '/') in this server's entity id. */
	public String getEntityIdSuffix() {
		return entityIdSuffix;
	}

	public void setEntityIdSuffix(String value) {
		this.entityIdSuffix = value;
	}

	/** The provider's signing certificate, PEM encoded. */
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String value) {
		this.certificate = value;
	}
}
