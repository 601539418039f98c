package app.sso;

import java.io.Serializable;

import com.vp.vpserver.server.model.Saml2IdP;

/**
 * The settings of a SAML 2 identity provider that a sign-in needs, copied from its Saml2IdP
 * row so that they can be kept in the HTTP session.
 */
public class IdpConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ssoUrl;
	private final String baseUrl;
	private final String entityIdSuffix;
	private final String certificate;

	/**
	 * @throws IllegalArgumentException when there is no identity provider
	 */
	public IdpConfig(Saml2IdP idp) {
		if (idp == null) {
			throw new IllegalArgumentException("No active SAML identity provider");
		}
		this.ssoUrl = idp.getSsoUrl();
		this.baseUrl = idp.getBaseUrl();
		this.entityIdSuffix = idp.getEntityIdSuffix();
		this.certificate = idp.getCertificate();
	}

	/** The provider's single sign-on URL, where authentication requests go. */
	public String getSsoUrl() {
		return ssoUrl;
	}

	/**
	 * The base URL of this server as the provider knows it, or null to use the organization's
	 * own.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** What follows the base URL (without its last '/') in this server's entity id. */
	public String getEntityIdSuffix() {
		return entityIdSuffix;
	}

	/** The provider's signing certificate, PEM encoded. */
	public String getCertificate() {
		return certificate;
	}
}
