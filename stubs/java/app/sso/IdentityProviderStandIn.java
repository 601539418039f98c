/*
 * Runs a local HTTP server whose /sso context plays the identity provider's side of a SAML 2
 * sign-in. The constructor loads the RSA key pair from the PKCS12 store, first creating the store
 * with keytool if it is missing. It writes the certificate beside it as PEM and starts the server;
 * ssoUrl also serves as the Issuer value. signIn first answers a form that carries SAMLRequest and
 * RelayState through. Once an email is posted, it inflates and parses the request and has respond
 * build a Response, whose assertion is signed only after marshalling to DOM. The page then
 * auto-submits the Base64 Response to the request's AssertionConsumerServiceURL.
 */
package app.sso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.joda.time.DateTime;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

import app.session.OpenSamlFactory;

/**
 * Stand-in for the outside SAML 2 identity provider (a sign-in service), for tries and tests only:
 * it signs in whoever types an email, and signs its assertions with a test key that keytool makes
 * in its folder on the first start (idp.p12; the certificate is written beside it as idp.pem, for
 * the server's Saml2IdP row). GET /sso takes the server's AuthnRequest (HTTP-Redirect binding) and
 * shows a form; POST /sso with an email answers a page that posts the signed Response to the
 * request's assertion consumer address (HTTP-POST binding).
 *
 * Start: java -cp CLASSPATH app.sso.IdentityProviderStandIn PORT FOLDER
 */
public class IdentityProviderStandIn {

	private static final String PASSWORD = "stand-in";

	private final HttpServer server;
	private final BasicX509Credential credential;
	public final String ssoUrl;
	public final String certificatePem;

	public IdentityProviderStandIn(int port, File folder) throws Exception {
		File store = new File(folder, "idp.p12");
		if (!store.exists()) {
			folder.mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
					"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Stand-in identity provider", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make the test key");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		X509Certificate certificate = (X509Certificate) keys.getCertificate("idp");
		credential = new BasicX509Credential(certificate, (PrivateKey) keys.getKey("idp", PASSWORD.toCharArray()));
		certificatePem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		Files.write(new File(folder, "idp.pem").toPath(), certificatePem.getBytes(StandardCharsets.US_ASCII));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sso", this::signIn);
		server.start();
		ssoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sso";
	}

	public void stop() {
		server.stop(0);
	}

	private void signIn(HttpExchange exchange) throws IOException {
		int status = 200;
		String page;
		try {
			Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String samlRequest = form.get("SAMLRequest");
			if (form.get("email") == null) {
				page = "<form method=\"post\" action=\"sso\">" + hidden("SAMLRequest", samlRequest) + hidden("RelayState", form.get("RelayState"))
						+ "<label>Email <input name=\"email\"></label> <button>Sign in</button></form>";
			} else {
				// the AuthnRequest comes deflated, as the HTTP-Redirect binding sends it
				InputStream inflated = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)), new Inflater(true));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element request = factory.newDocumentBuilder().parse(inflated).getDocumentElement();
				String consumer = request.getAttribute("AssertionConsumerServiceURL");
				String audience = request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
				byte[] response = respond(request.getAttribute("ID"), consumer, audience, form.get("email"));
				page = "<form method=\"post\" action=\"" + escape(consumer) + "\">" + hidden("SAMLResponse", Base64.getEncoder().encodeToString(response))
						+ hidden("RelayState", form.get("RelayState")) + "<button>Continue</button></form><script>document.forms[0].submit()</script>";
			}
		} catch (Exception e) {
			status = 400;
			page = escape(String.valueOf(e));
		}
		byte[] body = ("<!DOCTYPE html><html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * A Response to the request of that id, with one assertion that names the email (format
	 * emailAddress) and is signed with the test key.
	 */
	public byte[] respond(String requestId, String consumer, String audience, String email) throws Exception {
		DateTime now = new DateTime();
		Assertion assertion = OpenSamlFactory.build(Assertion.class);
		assertion.setID(OpenSamlFactory.generateId());
		assertion.setIssueInstant(now);
		assertion.setIssuer(issuer());

		NameID nameId = OpenSamlFactory.build(NameID.class);
		nameId.setFormat(NameID.EMAIL);
		nameId.setValue(email);
		SubjectConfirmationData data = OpenSamlFactory.build(SubjectConfirmationData.class);
		data.setRecipient(consumer);
		data.setInResponseTo(requestId);
		data.setNotOnOrAfter(now.plusMinutes(5));
		SubjectConfirmation confirmation = OpenSamlFactory.build(SubjectConfirmation.class);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		confirmation.setSubjectConfirmationData(data);
		Subject subject = OpenSamlFactory.build(Subject.class);
		subject.setNameID(nameId);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);

		Audience allowed = OpenSamlFactory.build(Audience.class);
		allowed.setAudienceURI(audience);
		AudienceRestriction restriction = OpenSamlFactory.build(AudienceRestriction.class);
		restriction.getAudiences().add(allowed);
		Conditions conditions = OpenSamlFactory.build(Conditions.class);
		conditions.setNotBefore(now.minusMinutes(1));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		conditions.getAudienceRestrictions().add(restriction);
		assertion.setConditions(conditions);

		AuthnContextClassRef classRef = OpenSamlFactory.build(AuthnContextClassRef.class);
		classRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
		AuthnContext context = OpenSamlFactory.build(AuthnContext.class);
		context.setAuthnContextClassRef(classRef);
		AuthnStatement statement = OpenSamlFactory.build(AuthnStatement.class);
		statement.setAuthnInstant(now);
		statement.setAuthnContext(context);
		assertion.getAuthnStatements().add(statement);

		Signature signature = OpenSamlFactory.build(Signature.class);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		assertion.setSignature(signature);

		StatusCode code = OpenSamlFactory.build(StatusCode.class);
		code.setValue(StatusCode.SUCCESS);
		Status status = OpenSamlFactory.build(Status.class);
		status.setStatusCode(code);
		Response response = OpenSamlFactory.build(Response.class);
		response.setID(OpenSamlFactory.generateId());
		response.setIssueInstant(now);
		response.setInResponseTo(requestId);
		response.setDestination(consumer);
		response.setIssuer(issuer());
		response.setStatus(status);
		response.getAssertions().add(assertion);

		Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response).marshall(response);
		Signer.signObject(signature);
		return SerializeSupport.nodeToString(element).getBytes(StandardCharsets.UTF_8);
	}

	private Issuer issuer() {
		Issuer issuer = OpenSamlFactory.build(Issuer.class);
		issuer.setValue(ssoUrl);
		return issuer;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String hidden(String name, String value) {
		return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public static void main(String[] args) throws Exception {
		IdentityProviderStandIn idp = new IdentityProviderStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Single sign-on address " + idp.ssoUrl + ", certificate " + new File(args[1], "idp.pem"));
	}
}
