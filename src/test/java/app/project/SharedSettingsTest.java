package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.command.SessionValidator;
import app.config.AccessChecker;
import app.license.LicenseManager;
import app.publish.RedisStore;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;

/** What every job shares, on the server as jetty:run starts it: the shipped settings, the address, tokens and the trial. */
class SharedSettingsTest {

	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client admin;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder, "serverBaseUrl=http://vpserver.test");
		admin = app.login("Admin", app.password("Admin"));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void shippedSettingsKeepTheEmbeddedServerWithOneOrganization() throws Exception {
		assertNotNull(AccessChecker.getInstance());
		assertEquals(InstanceConfig.MODE_EMBEDDED, InstanceConfig.getInstance().getMode());
		assertFalse(AccessChecker.isOrganizationMode());
		assertFalse(AccessChecker.getInstance().isOnlineEdition());
		assertEquals("http://vpserver.test/", InstanceConfig.getDefaultBaseUrl());
		JSONObject info = new JSONObject(admin.get("/LoginServlet").body);
		assertEquals("admin.jsp", info.getString("redirectPage"));
	}

	@Test
	void seededAdminHoldsTheTrialAndKeepsItsFeaturesOnARestart() throws Exception {
		LicenseHolder holder = DiagramLookup.getInstance().findSession(SessionUtil.getSessionId(app.session(admin)));
		assertNull(SessionValidator.validate(holder));
		assertTrue(holder.getEdition() >= 12, "edition " + holder.getEdition());

		// a new start finds the trial's edition in WEB-INF: its features are on again
		FeatureFlags.applyEdition(null);
		LicenseManager.getInstance().setEvalDirectory(app.root + "/WEB-INF");
		assertTrue(FeatureFlags.enabled && FeatureFlags.selriTiaEnabled);
	}

	@Test
	void malformedOrForeignTokensAreUnauthorized() throws Exception {
		WebApp.Client client = app.client();
		client.headers.put("Authorization", "Bearer not.a.token");
		assertEquals(401, client.multipart("POST", "/rest/diagrams/assets/upload", Map.of(), "file", "a.txt", new byte[] { 1 }).status);
		assertEquals(401, client.json("POST", "/rest/workflow/graphql", "{\"query\":\"{ __typename }\"}").status);
		client.headers.put("Authorization", "Bearer " + JwtTokens.createAssetToken(2, 1, false, null));
		assertEquals(401, client.json("POST", "/rest/workflow/graphql", "{\"query\":\"{ __typename }\"}").status);
	}

	@Test
	void tempUploadKeepsItsNameInRedisAndLinksToThisServer() throws Exception {
		String link = admin.multipart("POST", "/rest/diagrams/assets/temp/upload", Map.of("name", "report.pdf"), "file", "x.pdf", pdf("temp")).body;
		assertTrue(link.startsWith("https://vpserver.test/rest/diagrams/assets/temp/"), link);
		String name = link.substring(link.lastIndexOf('/') + 1);
		assertEquals("report.pdf", RedisStore.instance.getAndRefresh("tempAssetInfoMap:" + name, 60));
		assertArrayEquals(pdf("temp"), admin.get("/rest/diagrams/assets/temp/" + name).bytes);
	}

	@Test
	void pdfAssetIsReadAsHtml() throws Exception {
		String id = admin.multipart("POST", "/rest/diagrams/assets", Map.of("name", "a.pdf", "contentType", "application/pdf"), "file", "a.pdf", pdf("Hello pages")).body;
		WebApp.Answer html = admin.get("/rest/diagrams/assets/" + id + "/html");
		assertEquals(200, html.status, html.body);
		assertTrue(html.body.contains("Hello pages"), html.body);
	}

	/** A one-page PDF showing text. */
	static byte[] pdf(String text) {
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				null, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		String stream = "BT /F1 12 Tf 20 100 Td (" + text + ") Tj ET";
		objects[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int start = out.size();
		out.writeBytes((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}
}
