/*
 * Runs diagram REST jobs against one web app started with a serverBaseUrl, sharing a signed-in
 * admin client and its session id across tests. upload posts a file as a diagram asset and returns
 * its id. The tests use that id for token-gated reads and ranged downloads, and for turning office
 * documents into diagrams that open as forms and through the WOPI routes. They also use it for a
 * site preview reached with a render-server session. Fresh clients from app.client() are used
 * where a request must be refused or must work without the admin's cookie.
 */
package com.vp.vpserver.server.diagram.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.model.WebAssetCriteria;

import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.project.WebApp;
import app.session.SessionUtil;
import app.user.DiagramLookup;

/** Web diagram jobs on the server as jetty:run starts it: private assets, office document diagrams, forms, WOPI, previews. */
class WebDiagramJobsTest {

	static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client admin;
	static String sessionId;

	@BeforeAll
	static void start() throws Exception {
		// serverBaseUrl fixes the absolute address that appears in the WOPI file info and that the
		// user_wopi check below compares against.
		app = WebApp.start(folder, "serverBaseUrl=http://vpserver.test/");
		admin = app.login("Admin", app.password("Admin"));
		sessionId = SessionUtil.getSessionId(app.session(admin));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	static String upload(String name, String type, String content) throws Exception {
		WebApp.Answer answer = admin.multipart("POST", "/rest/diagrams/assets/upload", Map.of("name", name, "type", type), "file", name,
				content.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, answer.status, answer.body);
		return new JSONObject(answer.body).getString("id");
	}

	@Test
	void privateAssetIsReadAndDownloadedByItsSessionWithItsToken() throws Exception {
		String id = upload("notes.txt", "text/plain", "abcdef");
		// Without the token, or with a wrong one, the private asset answers 404 even to its own
		// session.
		assertEquals(404, admin.get("/rest/diagrams/assets/" + id + "/notes.txt").status);
		assertEquals(404, admin.get("/rest/diagrams/assets/" + id + "/notes.txt?token=other").status);
		assertEquals("abcdef", admin.get("/rest/diagrams/assets/" + id + "/notes.txt?token=" + sessionId).body);

		// Range bytes=2-3 is inclusive, so from abcdef it yields cd with status 206. The header is
		// removed at once because the admin client is shared.
		admin.headers.put("Range", "bytes=2-3");
		WebApp.Answer part = admin.get("/rest/diagrams/assets/" + id + "/download/copy.txt?token=" + sessionId);
		admin.headers.remove("Range");
		assertEquals(206, part.status);
		assertEquals("cd", part.body);

		// new content alone, a picture: its thumbnail is made without a name
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
		assertEquals(204, admin.json("PUT", "/rest/diagrams/assets/" + id, "{\"content\":\"" + png + "\"}").status);

		// a client that holds the token but is no client of that session
		assertEquals(401, app.client().get("/rest/diagrams/assets/" + id + "/notes.txt?token=" + sessionId).status);
	}

	@Test
	void officeDocumentMakesADiagramThatOpensAsFormAndThroughWopi() throws Exception {
		String assetId = upload("Plan.docx", DOCX, "first");
		// An office-document diagram made from a plain-text asset is refused with 400.
		assertEquals(400, admin.send("POST", "/rest/diagrams/projects/0/office-document/" + upload("a.txt", "text/plain", "x"), null, null).status);
		WebApp.Answer made = admin.send("POST", "/rest/diagrams/projects/0/office-document/" + assetId, null, null);
		assertEquals(200, made.status, made.body);
		String uuid = new JSONObject(made.body).getString("uuid");

		JSONObject form = new JSONObject(app.client().get("/rest/diagrams/form/" + uuid).body);
		assertEquals("Plan.docx", form.getString("name"));
		// The form's content is itself a JSON string that names the source asset.
		assertEquals(assetId, new JSONObject(form.getString("content")).getString("assetId"));
		assertEquals(404, app.client().get("/rest/diagrams/form/no-such-form").status);
		assertEquals(404, admin.send("POST", "/rest/diagrams/assets/flipbookorigin2office/I/no-such-asset", null, null).status);

		// tokeng returns an access token that the WOPI routes accept from a client without the
		// admin session.
		String token = new JSONObject(admin.get("/rest/diagrams/assets/tokeng/" + assetId).body).getString("token");
		String wopi = "/rest/diagrams/assets/wopi/files/" + assetId;
		String query = "?access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
		WebApp.Client office = app.client();
		JSONObject info = new JSONObject(office.get(wopi + query).body);
		assertEquals("Plan.docx", info.getString("BaseFileName"));
		// A POST to contents replaces the file, and the GET that follows reads the new bytes back.
		assertEquals(200, office.send("POST", wopi + "/contents" + query, "second".getBytes(StandardCharsets.UTF_8), "application/octet-stream").status);
		assertEquals("second", office.get(wopi + "/contents" + query).body);
		// the user's WOPI address, where a demo save posts the content, lies on this server
		String redirect = "/rest/diagrams/assets/redirecttouserwopi/anon-1/" + assetId + query + "&user_wopi=";
		assertEquals(200, office.get(redirect + URLEncoder.encode("http://vpserver.test/rest/diagrams/assets/wopi/files", StandardCharsets.UTF_8)).status);
		// user_wopi must lie under this server's serverBaseUrl; an address on another host gets
		// 400.
		assertEquals(400, office.get(redirect + URLEncoder.encode("http://elsewhere.test/wopi/files", StandardCharsets.UTF_8)).status);

		// the avatar that the file info names is the member's picture, as the admin job serves it
		String avatar = info.getJSONObject("UserExtraInfo").getString("avatar").substring("http://vpserver.test".length());
		WebApp.Answer photo = admin.get(avatar);
		assertEquals(200, photo.status);
		assertEquals("image/png", photo.headers.firstValue("Content-Type").orElse(""));
		int userInfoId = DiagramLookup.getInstance().findSession(sessionId).getUserInfoId();
		// The avatar has the same bytes as the member photo served by the admin job for this
		// session's user.
		assertArrayEquals(admin.get("/rest/admin/members/" + userInfoId + "/photo").bytes, photo.bytes);
	}

	@Test
	void assetIsNotRelinkedToAnOfficeDiagramByAnAnonymousClient() throws Exception {
		String assetId = upload("Deck.pptx", "application/pptx", "slides");
		// An anonymous relink gets 401, and the stored sourceId is then checked to be unchanged.
		assertEquals(401, app.client().send("POST", "/rest/diagrams/assets/flipbookorigin2office/II/" + assetId + "/w1/7", null, null).status);
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		assertNotEquals("w1/7", criteria.uniqueWebAsset().getSourceId());
	}

	@Test
	void websitePreviewShowsTheLatestRevisionToTheRenderServersSession() throws Exception {
		String made = admin.send("POST", "/rest/diagrams/projects/0/office-document/" + upload("Site.pptx", "application/pptx", "slides"), null, null).body;
		int diagramId = new JSONObject(made).getInt("id");
		// These direct calls run outside any request, so the organization is set for them and
		// reset to null in finally, leaving no setting for later code.
		InstanceConfig.setCurrentOrganizationId(1);
		String session;
		try {
			WDProjectResource.saveDiagramContent("{\"html\":\"<h1>Welcome</h1>\",\"css\":\"h1{color:red}\"}", null, diagramId, 1, (short) 0);
			session = LoginServlet.buildRenderServerUrl(DiagramLookup.getInstance().findSession(sessionId).getUserInfoId(), -1);
		} finally {
			InstanceConfig.setCurrentOrganizationId(null);
		}
		String preview = "/rest/diagrams/projects/0/site/" + diagramId + "/preview";
		// Without a session parameter, the preview is refused with 401.
		assertEquals(401, app.client().get(preview).status);
		String page = app.client().get(preview + "?session=" + session).body;
		// The page carries the saved CSS inside a style element and the saved HTML, so the latest
		// content is what the preview shows.
		assertTrue(page.contains("<style>h1{color:red}</style>") && page.contains("<h1>Welcome</h1>"), page);
	}
}
