/*
 * Drives SAML single sign-on end to end against an identity provider run inside the test, with the
 * web app serving its pages. Setup stores an active Saml2IdP row with the provider's SSO URL and
 * certificate, binds the seeded vpuser to that row, then closes the persistence session. signIn
 * follows the login.jsp redirect, submits the request to the provider with a chosen email, and
 * returns the decoded XML Response. Tests may alter that XML before post sends it back
 * base64-encoded to saml2/service/. Results are then checked through /LoginServlet for the browser
 * session and through SamlLoginStore for the token.
 */
package app.session;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.model.Saml2IdP;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;

import app.project.WebApp;
import app.sso.IdentityProviderStandIn;

/** SAML sign-in from login.jsp?sso through the stand-in identity provider back to saml2/service/. */
class SingleSignOnTest {

	@TempDir
	static Path folder;
	static IdentityProviderStandIn idp;
	static WebApp app;

	@BeforeAll
	static void start() throws Exception {
		idp = new IdentityProviderStandIn(0, folder.resolve("idp").toFile());
		app = WebApp.start(folder).withPages();
		// the active identity provider, and the seeded "vpuser" bound to it
		Saml2IdP row = new Saml2IdP();
		row.setOrgId(1);
		row.setName("Stand-in");
		row.setActive(true);
		row.setSsoUrl(idp.ssoUrl);
		// The base URL ends in a slash, and signIn expects the provider's form to post to app.base
		// plus /saml2/service/.
		row.setBaseUrl(app.base + "/");
		row.setEntityIdSuffix("");
		row.setCertificate(idp.certificatePem);
		VPServerDesignPersistentManager.instance().saveObject(row);
		VPUserCriteria users = new VPUserCriteria();
		users.createInfoCriteria().email.eq("vpuser");
		VPUser user = users.uniqueVPUser();
		user.setSaml2IdPId(row.getId());
		VPUserDAO.save(user);
		VPServerDesignPersistentManager.instance().getSession().close();
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
		idp.stop();
	}

	@Test
	void roundTripSignsTheBoundUserInAndKeepsTheResultForTheClient() throws Exception {
		WebApp.Client browser = app.client();
		String response = signIn(browser, "token-1", "vpuser");
		// A successful post answers with a 302 redirect; the same client's session then makes
		// /LoginServlet return the signed-in user as JSON.
		assertEquals(302, post(browser, response).status);
		JSONObject user = new JSONObject(browser.get("/LoginServlet").body);
		assertEquals("vpuser", user.getString("email"));
		// the result that the desktop client's login takes by its token
		AuthResult result = SamlLoginStore.getInstance().takeResult("token-1");
		assertEquals(SamlLoginStore.STATUS_SUCCESS, result.getStatus());
		assertEquals("vpuser", result.getSubject());
	}

	@Test
	void unsignedOrAlteredAssertionIsRefused() throws Exception {
		WebApp.Client browser = app.client();
		// The pattern is DOTALL and greedy, so it removes everything from the first <ds:Signature
		// to the last </ds:Signature>, leaving an assertion with no signature at all.
		String unsigned = signIn(browser, null, "vpuser").replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");
		post(browser, unsigned);
		assertEquals(401, browser.get("/LoginServlet").status);
		// After the refused post, saml2/service/ answers this same session with a JSON result of
		// failure.
		assertEquals("failure", new JSONObject(browser.get("/saml2/service/").body).getString("result"));

		WebApp.Client other = app.client();
		// The provider signs the response for one email, and the text is then swapped to vpuser,
		// so the signed content no longer matches the signature.
		String altered = signIn(other, null, "someone@example.test").replace(">someone@example.test<", ">vpuser<");
		post(other, altered);
		assertEquals(401, other.get("/LoginServlet").status);
	}

	@Test
	void responseSignsInOnlyTheSessionWhoseRequestItAnswers() throws Exception {
		// The response answers a request made by a first client; a second client with a pending
		// request of its own posts it and must stay signed out.
		String response = signIn(app.client(), null, "vpuser");
		WebApp.Client other = app.client();
		signIn(other, null, "vpuser");
		post(other, response);
		assertEquals(401, other.get("/LoginServlet").status);
	}

	/** login.jsp?sso, then the stand-in's form: the Response (XML) that it would post back. */
	static String signIn(WebApp.Client browser, String token, String email) throws Exception {
		// Without a token the query is just ?sso; with one, &token= and the value are appended.
		WebApp.Answer redirect = browser.get("/login.jsp?sso" + (token == null ? "" : "&token=" + token));
		assertEquals(302, redirect.status, redirect.body);
		String location = redirect.headers.firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(idp.ssoUrl), location);
		// Takes the SAMLRequest query parameter out of the Location header and URL-decodes it, so
		// that it can be form-encoded again for the POST below.
		String request = URLDecoder.decode(location.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), StandardCharsets.UTF_8);
		String form = "SAMLRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8) + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
		String page = browser.http.send(HttpRequest.newBuilder(URI.create(idp.ssoUrl)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The provider's page is expected to hold a form: group 1 is its action and group 2 the
		// base64 SAMLResponse. Without DOTALL, both must sit on the same line of the page.
		Matcher post = Pattern.compile("action=\"([^\"]*)\".*name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(post.find(), page);
		assertEquals(app.base + "/saml2/service/", post.group(1));
		// Returns the Response as XML text, so callers can edit it before post encodes it again.
		return new String(Base64.getDecoder().decode(post.group(2)), StandardCharsets.UTF_8);
	}

	static WebApp.Answer post(WebApp.Client browser, String response) throws Exception {
		return browser.form("POST", "/saml2/service/", "SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)));
	}
}
