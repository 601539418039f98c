/*
 * Runs the service-provider side of SAML 2 login for one HTTP request and response.
 * sendAuthnRequest builds an AuthnRequest, stores its ID, consumer URL and issuer in the session,
 * redirects the browser to the IdP and registers a waiting entry in SamlLoginStore.
 * handleSamlResponse decodes the posted response, checks its signature and that it answers the
 * stored request, then logs in, accepts an invite or accepts a trial config, and completes the
 * store entry. writeLoginResult returns that entry as JSON. The IdP comes from a trial config in
 * the session when present, else from the active Saml2IdP row, cached per handler; static helpers
 * filter users by that IdP.
 */
package app.session;

import com.vp.vpserver.server.jsp.VPServerJSP;
import com.vp.vpserver.server.model.Saml2IdP;
import com.vp.vpserver.server.model.Saml2IdPCriteria;
import com.vp.vpserver.server.model.Saml2IdPDetachedCriteria;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.xml.security.utils.Base64;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.orm.PersistentException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import app.command.UserManager;
import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.project.LoginSessionHelper;
import app.sso.IdpConfig;
import core.log.Log2;

public class SamlLoginHandler
{

	HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Session attribute holding an IdpConfig under test. When present, it replaces the database
	 * IdP and makes handleSamlResponse record success without logging anyone in.
	 */
	public static final String TRIAL_IDP_ATTR = "trial_saml2_idp";
	/**
	 * Session attribute holding an invite code. When present, a matching SAML response accepts
	 * that invite and does not go through handleLogin.
	 */
	public static final String ACTIVATE_CODE_ATTR = "activate_account_code";
	/**
	 * Session attribute; the string "true" makes handleSamlResponse return true.
	 */
	public static final String SETUP_ATTR = "setup";
	/**
	 * Session attribute; the string "false" passes true as handleLogin's last argument and makes
	 * handleSamlResponse return true.
	 */
	public static final String SSO_LOGIN_ATTR = "sso-login";
	/** The id, consumer address and issuer of the last request that the session sent. */
	private static final String AUTHN_REQUEST_ATTR = "saml_authn_request";
	/**
	 * Applied in both directions when comparing assertion time limits with the local clock.
	 */
	private static final int CLOCK_SKEW_MINUTES = 3;

	/**
	 * Filled once by resolveIdpConfig and reused for the rest of this handler's life.
	 */
	private IdpConfig cachedIdp;

	/**
	 * Loaded lazily by getActiveIdp. It stays null when the lookup fails or finds nothing, and is
	 * then retried on the next call.
	 */
	private Saml2IdP idp;

	public SamlLoginHandler(HttpServletRequest request, HttpServletResponse response)
	{
		super();
		this.request = request;
		this.response = response;
	}

	public boolean sendAuthnRequest()
	{
		try
		{
			AuthnRequest request = buildAuthnRequest();
			// Stored as [ID, consumer URL, issuer]; answersRequest reads these positions by index.
			this.request.getSession().setAttribute(AUTHN_REQUEST_ATTR,
					new String[] { request.getID(), request.getAssertionConsumerServiceURL(), request.getIssuer().getValue() });
			sendRedirect(response, request);
			// Registers the waiting token in the session; completeLogin and writeLoginResult find
			// the entry through that token. Encoder failures are unchecked and skip this step,
			// since only PersistentException is caught here.
			SamlLoginStore.getInstance().beginLogin(this.request);
			return true;
		}
		catch (PersistentException e)
		{
			Log2.error(e);
		}
		return false;
	}


	private void sendRedirect(HttpServletResponse response, AuthnRequest authnRequest) throws PersistentException
	{

		MessageContext context = new MessageContext();
		context.setMessage(authnRequest);

		SAMLPeerEntityContext peerContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
		SingleSignOnService sso = OpenSamlFactory.build(SingleSignOnService.class);

		sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);

		// The redirect endpoint is the IdP's SSO URL, which is also the request's Destination.
		sso.setLocation(resolveIdpConfig().getSsoUrl());
		SAMLEndpointContext endpointContext = peerContext.getSubcontext(SAMLEndpointContext.class, true);
		endpointContext.setEndpoint(sso);

		HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
		encoder.setMessageContext(context);
		encoder.setHttpServletResponse(response);

		try
		{
			// The encoder must be initialized before encode; both failures are rethrown unchecked.
			encoder.initialize();
		}
		catch (ComponentInitializationException e)
		{
			throw new RuntimeException(e);
		}

		Log2.info("AuthnRequest: ");
		OpenSamlFactory.logRequest(authnRequest);

		try
		{
			// Writes the deflated, encoded request onto the response as a redirect.
			encoder.encode();
		}
		catch (MessageEncodingException e)
		{
			throw new RuntimeException(e);
		}

	}

	private AuthnRequest buildAuthnRequest() throws PersistentException
	{
		IdpConfig config = resolveIdpConfig();
		String baseUrl = config.getBaseUrl();

		VPOrganization org = InstanceConfig.getCurrentOrganization();

		// With no base URL in the IdP config, domains with that suffix in mode=vpos use the
		// organization's server URL. All others use the instance base URL.
		if (baseUrl == null)
		{
			String domain = org.getDomain();
			if (domain.endsWith(".hosted-repo.example") && "vpos".equals(request.getParameter("mode")))
			{
				baseUrl = org.getServerBaseUrl();
			}
			else
			{
				baseUrl = InstanceConfig.getInstance().getBaseUrl(true);
			}
		}

		// Normalised to end in '/'. For example, base 'x/app' becomes 'x/app/', the consumer URL
		// becomes 'x/app/saml2/service/', and the issuer becomes 'x/app' plus the entity-ID
		// suffix.
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}

		AuthnRequest authnRequest = OpenSamlFactory.build(AuthnRequest.class);
		authnRequest.setIssueInstant(new DateTime());
		authnRequest.setDestination(config.getSsoUrl());
		// The request travels by redirect, but the IdP is asked to post its response back with the
		// POST binding.
		authnRequest.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		authnRequest.setAssertionConsumerServiceURL(baseUrl + "saml2/service/");
		authnRequest.setID(OpenSamlFactory.generateId());

		Issuer issuer = OpenSamlFactory.build(Issuer.class);


		// Drops the slash added above before appending the entity-ID suffix.
		issuer.setValue(baseUrl.substring(0, baseUrl.length() - 1) + config.getEntityIdSuffix());

		authnRequest.setIssuer(issuer);
		authnRequest.setNameIDPolicy(buildNameIdPolicy());
		authnRequest.setRequestedAuthnContext(buildRequestedAuthnContext());

		return authnRequest;
	}

	private RequestedAuthnContext buildRequestedAuthnContext()
	{
		RequestedAuthnContext context = OpenSamlFactory.build(RequestedAuthnContext.class);

		// Asks the IdP for exactly password-based authentication.
		context.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
		AuthnContextClassRef classRef = OpenSamlFactory.build(AuthnContextClassRef.class);
		classRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);

		context.getAuthnContextClassRefs().add(classRef);

		return context;
	}

	private NameIDPolicy buildNameIdPolicy()
	{
		NameIDPolicy nameIdPolicy = OpenSamlFactory.build(NameIDPolicy.class);
		nameIdPolicy.setAllowCreate(true);
		// Email format is requested because the returned NameID value is used as the user's email
		// throughout handleSamlResponse.
		nameIdPolicy.setFormat(NameID.EMAIL);
		return nameIdPolicy;
	}

	/**
	 * Returns true in four cases: setup is flagged, SSO login is flagged off, an invite was
	 * accepted, or an exception occurs after one of those flags is set. Every path completes this
	 * session's store entry.
	 */
	public boolean handleSamlResponse()
	{
		boolean migrating = false;
		// Compares the constant with its own value, so samlLogin always starts true.
		boolean samlLogin = SamlLoginHandler.SSO_LOGIN_ATTR.equals("sso-login");

		byte[] raw = null;
		String responseMessage = null;
		String email = null;
		try
		{
			responseMessage = request.getParameter("SAMLResponse");
			raw = Base64.decode(responseMessage);
			// Null means no assertion, no signature, or an assertion that fails answersRequest.
			// Parse, signature-profile and certificate errors throw into the catch below.
			email = extractSubjectEmail(new ByteArrayInputStream(raw));
			if (email != null)
			{
				if ("true".equals(request.getSession().getAttribute(SETUP_ATTR)))
				{
					migrating = true;
				}
				if ("false".equals(request.getSession().getAttribute(SSO_LOGIN_ATTR)))
				{
					samlLogin = false;
					migrating = true;
				}

				// A trial config records success without touching users or the login session.
				IdpConfig config = (IdpConfig) request.getSession().getAttribute(TRIAL_IDP_ATTR);
				if (config != null)
				{
					SamlLoginStore.getInstance().completeLogin(this.request, new AuthResult(SamlLoginStore.STATUS_SUCCESS, email));
				}
				else
				{
					String code = (String) request.getSession().getAttribute(ACTIVATE_CODE_ATTR);
					boolean success = false;

					if (code != null)
					{
						// The user must not have accepted yet, must have the asserted email, and
						// must be bound to the active IdP.
						VPUser user = UserManager.findUserByInviteCode(code, false);
						// activate only when the email and the IdP match the invited user
						if (user != null && user.getAcceptInviteAt() == null
								&& email.equals(user.getInfo().getEmail())
								&& user.getSaml2IdPId() != null
								&& user.getSaml2IdPId() == findActiveIdp().getId())
						{
							UserManager.acceptInvite(user, null, null, null);
							// Removing the code sends later responses in this session down the
							// handleLogin path.
							request.getSession().removeAttribute(ACTIVATE_CODE_ATTR);
							success = true;
							migrating = true;
						}
					}
					else
					{
						// Login errors raised inside handleLogin are written to the store by
						// RedirectLoginPage. completeLogin accepts only the first result for a
						// token, so the generic message below does not overwrite such an error.
						LoginServlet l = new RedirectLoginPage(this);
						l.setSamlLogin(true);
						success = l.handleLogin(request, response, email, samlLogin == false);

					}

					if (success)
					{
						SamlLoginStore.getInstance().completeLogin(this.request, new AuthResult(SamlLoginStore.STATUS_SUCCESS, email));
					}
					else
					{
						// A fixed message is recorded as the status, with the email as subject.
						SamlLoginStore.getInstance().completeLogin(this.request, new AuthResult("No matched email is found.", email));
					}
				}
			}
			else
			{
				Log2.debug("responseMessage: " + responseMessage);
				Log2.debug("raw: " + (raw != null ? new String(raw) : "NULL"));
				// The raw response is logged at debug level before recording plain failure.
				SamlLoginStore.getInstance().completeLogin(this.request, new AuthResult(SamlLoginStore.STATUS_FAILURE, email));
			}
		}
		catch (Exception e)
		{
			Log2.error(e);

			Log2.debug("responseMessage: " + responseMessage);
			Log2.debug("raw: " + (raw != null ? new String(raw) : "NULL"));
			// The failure here has no subject, because the email may never have been extracted.
			SamlLoginStore.getInstance().completeLogin(this.request, new AuthResult(SamlLoginStore.STATUS_FAILURE));
		}

		return migrating;
	}

	/**
	 * Parses with namespaces on, unmarshals the root as a Response, picks an assertion, verifies
	 * its signature with the configured certificate, and checks answersRequest. It returns the
	 * NameID value, or null when any of these steps fails.
	 */
	private String extractSubjectEmail(InputStream in) throws ParserConfigurationException, SAXException, IOException, UnmarshallingException, CertificateException, PersistentException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// reject DOCTYPE declarations to prevent external entity expansion
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(in);
		Element samlElement = doc.getDocumentElement();
		Response response = (Response) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(samlElement).unmarshall(samlElement);

		List<Assertion> assertionList = response.getAssertions();

		if (assertionList == null || assertionList.isEmpty()) {
			return null;
		}

		// Starts with the first assertion. The loop replaces it with the last one whose NameID
		// format ends in ':emailAddress', or keeps the first when none does.
		Assertion assertion = response.getAssertions().get(0);

		// find assertion with a email nameID
		for (Assertion a : assertionList) {
			Subject s = a.getSubject();
			NameID nameID = s != null ? s.getNameID() : null;
			String format = nameID != null ? nameID.getFormat() : null;
			if (format != null && format.endsWith(":emailAddress")) {
				assertion = a;
			}
		}

		// Throws NullPointerException when the chosen assertion has no subject or NameID;
		// handleSamlResponse turns that into failure.
		Log2.error("assertion subject: '"+assertion.getSubject().getNameID().getValue()+"', signed="+assertion.isSigned());
		// verify signature
		try {
			IdpConfig idpConfig = resolveIdpConfig();
			Signature sig = assertion.getSignature();
			if (sig == null) {
				Log2.error("SAML Assertion is not signed");
				return null;
			}
			// Checks the signature's structure against the SAML profile before the cryptographic
			// check.
			new SAMLSignatureProfileValidator().validate(sig);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The configured PEM or DER certificate text is parsed on every call.
			StringBufferInputStream certInputStream = new StringBufferInputStream(idpConfig.getCertificate());
			X509Certificate cert = (X509Certificate) cf.generateCertificate(certInputStream);
			certInputStream.close();
			BasicX509Credential cred = new BasicX509Credential(cert);
			// Throws SignatureException when the signature does not verify with the certificate's
			// public key; the catch turns that into null.
			SignatureValidator.validate(sig, cred);
			Log2.info("SAML Assertion signature verified");
		} catch (SignatureException se) {
			Log2.error(se);
			return null;
		}
		if (!answersRequest(assertion)) {
			Log2.error("SAML Assertion does not answer this session's request");
			return null;
		}

		String subject = assertion.getSubject().getNameID().getValue();
		return subject;
	}

	/**
	 * Whether the assertion answers the last request that this session sent, which it takes once:
	 * its conditions hold now and name this service provider, and a bearer confirmation names that
	 * request and its consumer address and holds now.
	 */
	private boolean answersRequest(Assertion assertion)
	{
		String[] sent = (String[]) request.getSession().getAttribute(AUTHN_REQUEST_ATTR);
		// Removed before any check, so a stored request can be answered at most once, even when
		// this check fails.
		request.getSession().removeAttribute(AUTHN_REQUEST_ATTR);
		Conditions conditions = assertion.getConditions();
		// early is now plus skew, and late is now minus skew. NotBefore passes up to 3 minutes in
		// the future, and NotOnOrAfter passes unless it is more than 3 minutes in the past. For
		// example, a NotOnOrAfter two minutes ago still passes.
		DateTime early = new DateTime().plusMinutes(CLOCK_SKEW_MINUTES), late = new DateTime().minusMinutes(CLOCK_SKEW_MINUTES);
		// A missing stored request, missing conditions, or no audience restriction fails outright.
		if (sent == null || conditions == null || conditions.getAudienceRestrictions().isEmpty()
				|| conditions.getNotBefore() != null && early.isBefore(conditions.getNotBefore())
				|| conditions.getNotOnOrAfter() != null && !late.isBefore(conditions.getNotOnOrAfter()))
		{
			return false;
		}
		// Every restriction must list the issuer sent in the request among its audiences.
		for (AudienceRestriction restriction : conditions.getAudienceRestrictions())
		{
			boolean named = false;
			for (Audience audience : restriction.getAudiences())
			{
				named |= sent[2].equals(audience.getAudienceURI());
			}
			if (!named)
			{
				return false;
			}
		}
		// At least one bearer confirmation must match the stored ID and consumer URL. It also
		// needs a NotOnOrAfter later than now minus skew; one with no NotOnOrAfter never counts.
		for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations())
		{
			SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
			if (SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod()) && data != null
					&& sent[0].equals(data.getInResponseTo()) && sent[1].equals(data.getRecipient())
					&& data.getNotOnOrAfter() != null && late.isBefore(data.getNotOnOrAfter()))
			{
				return true;
			}
		}
		return false;
	}

	public void writeLoginResult() throws PersistentException, IOException
	{
		// A waiting entry comes back without being removed, so the client gets
		// {"result":"waiting"} and can poll again. A final entry is removed, so it is delivered
		// once. Nothing is written when no entry exists.
		AuthResult result = SamlLoginStore.getInstance().getResult(this.request);
		if (result != null)
		{
			JSONObject ret = null;

			if (SamlLoginStore.STATUS_SUCCESS.equals(result.getStatus()))
			{
				int userId = LoginSessionHelper.getUserId(this.request.getSession());
				VPUser vpUser = null;
				// Only a positive session user id is loaded. Otherwise an empty object is sent
				// even when the status is success.
				if (userId > 0)
				{
					vpUser = VPUserDAO.loadVPUserByORMID(userId);

				}
				if (vpUser != null)
				{

					String r = this.request.getParameter("r");
					String h = "";
					String hash = this.request.getParameter("hash");
					if (hash != null && hash.trim().length() > 0)
					{
						// A non-blank hash parameter becomes an encoded '#' fragment.
						h = h + "#" + VPServerJSP.encode(hash);
					}

					String q = this.request.getQueryString();

					if (q == null)
					{
						q = "";
					}
					else if (q.length() > 0)
					{
						// The query string is kept only when it starts with gwt.codesvr=, and then
						// gets a '?' prefix. Any other query is dropped.
						if (!q.startsWith("gwt.codesvr="))
						{
							q = "";
						}
						else
						{
							q = "?" + VPServerJSP.encode(q);
						}
					}
					ret = new LoginServlet().buildLoginResponse(r, q, h, vpUser, request);
				}
				else
				{
					ret = new JSONObject();
				}
			}
			else
			{
				// no login data unless the login succeeded
				ret = new JSONObject();

			}
			// put replaces any existing 'result' key, so the status always wins.
			ret.put("result", result.getStatus());
			response.setContentType("application/json");
			response.getWriter().write(ret.toString());
		}
	}

	private IdpConfig resolveIdpConfig() throws PersistentException
	{
		if (cachedIdp == null)
		{
			// A trial config in the session takes precedence over the database, and is cached for
			// later calls as well.
			IdpConfig configInSetup = (IdpConfig) request.getSession().getAttribute(TRIAL_IDP_ATTR);
			if (configInSetup != null)
			{
				cachedIdp = configInSetup;
			}
			else
			{
				Saml2IdPCriteria crit = new Saml2IdPCriteria();
				crit.active.eq(true);
				crit.setMaxResults(1);
				Saml2IdP dbIdp = crit.uniqueSaml2IdP();

				// When no IdP is active, the query result passes to IdpConfig as returned.
				cachedIdp = new IdpConfig(dbIdp);
			}
		}

		return cachedIdp;
	}

	public static Saml2IdP findActiveIdp() throws PersistentException
	{
		// Limits the query to one active row. It is re-run on every call; getActiveIdp caches the
		// result per handler.
		Saml2IdPCriteria crit = new Saml2IdPCriteria();
		crit.active.eq(true);
		crit.setMaxResults(1);
		return crit.uniqueSaml2IdP();
	}

	public Saml2IdP getActiveIdp()
	{
		if (idp == null)
		{
			try
			{
				idp = SamlLoginHandler.findActiveIdp();
			}
			catch (PersistentException e)
			{
				Log2.error(e);
			}
		}
		return idp;
	}

	/**
	 * True when neither the user nor the system has an IdP, or when the user's IdP id equals the
	 * active one. For example, user IdP 5 with active 5 gives true, while a user with no IdP and
	 * any active IdP gives false.
	 */
	public boolean matchesUserIdp(VPUser vpUser)
	{
		Saml2IdP idp = getActiveIdp();
		if (vpUser.getSaml2IdPId() == null)
		{
			if (idp != null)
			{
				return false;
			}
		}
		else if (idp == null)
		{
			return false;
		}
		else if (idp.getId() != vpUser.getSaml2IdPId())
		{
			return false;
		}
		return true;
	}

	/**
	 * The query form of matchesUserIdp. It keeps users with no IdP while none is active, and users
	 * whose IdP id is among the active IdP ids.
	 */
	public static void restrictToActiveIdp(VPUserCriteria crit)
	{
		Saml2IdPDetachedCriteria activeIdpId = new Saml2IdPDetachedCriteria();
		activeIdpId.active.eq(true);
		activeIdpId.setProjection(Projections.property("Id"));

		crit.add(

				Restrictions.or(
						//if no active idp
						Restrictions.and(
								Restrictions.isNull("saml2IdPId"),
								Subqueries.notExists(activeIdpId.getDetachedCriteria())
								),

						//if active idp
						Restrictions.and(
								Restrictions.isNotNull("saml2IdPId"),
								Subqueries.propertyIn("saml2IdPId", activeIdpId.getDetachedCriteria())

								)
						)
				);


	}

	/**
	 * The opposite filter to restrictToActiveIdp. It keeps users without an IdP while one is
	 * active, and users bound to an IdP that is not active.
	 */
	public static void restrictToOtherIdp(VPUserCriteria crit)
	{
		Saml2IdPDetachedCriteria activeIdpId = new Saml2IdPDetachedCriteria();
		activeIdpId.active.eq(true);
		activeIdpId.setProjection(Projections.property("Id"));

		crit.add(

				Restrictions.or(
						//users without idp while an idp is active
						Restrictions.and(
								Restrictions.isNull("saml2IdPId"),
								Subqueries.exists(activeIdpId.getDetachedCriteria())
								),

						//users bound to an idp that is not active
						Restrictions.and(
								Restrictions.isNotNull("saml2IdPId"),
								Subqueries.propertyNotIn("saml2IdPId", activeIdpId.getDetachedCriteria())

								)
						)
				);


	}

}
