/*
 * Drives the comment protocol end to end against a started web app and checks each answer. The
 * static setup imports a one-revision project, switches its selriTia feature on, adds member 1,
 * creates Carol as a non-member, logs both users in and shares D1 with Carol. The ordered tests
 * build on the shares, notifications, follows and sessions that earlier tests leave behind, so
 * they only pass in @Order sequence. Every request goes through call: it wraps the type and data
 * in the tmData form field, adds the caller's refresh hash, unzips the gzip answer and returns its
 * resultData.
 */
package app.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.model.*;

import app.follow.DiagramFollowService;
import app.install.AuthConfig;
import app.project.InstanceConfig;
import app.project.WebApp;
import app.push.PushGatewayStandIn;
import app.user.DiagramLookup;
import core.protocol.BranchRequest;

/** The comment protocol's requests (SelriTia) through /servlet/SelriTiaHandler: sessions, shares, viewers, users, notifications. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelriTiaRequestsTest {

	/**
	 * The handler returns this error text whenever it rejects a session or a client refresh hash,
	 * for example after Offline, after logout or for a forged hash.
	 */
	static final String INVALID = "Invalid session, please login again.";
	/** Debug logging shortens the notification delay to 30 seconds. */
	static final Logger LOG = Logger.getLogger("vpserver");

	/**
	 * The field is static, so JUnit creates one directory for the whole class and WebApp.start
	 * uses it as the data folder; every test therefore sees the state the earlier ones left.
	 */
	@TempDir
	static Path folder;
	static WebApp app;
	/**
	 * Port 0 lets GreenMail bind any free port; start reads the chosen port back through getSmtp()
	 * to build the server's mail host.
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	static PushGatewayStandIn push;
	/**
	 * These are session ids from login and hashes from Init. call picks the hash whose session id
	 * matches, so any other session sends no hash unless its data names one. SelriTiaTopicsTest
	 * overwrites these fields to reuse the helpers.
	 */
	static String twId, admin, adminHash, carol, carolHash;
	/**
	 * The id returned by the members REST call. share sends it as a userInfoId, and
	 * ListDiagramShares and ListProjectViewers report it back.
	 */
	static int carolId;

	@BeforeAll
	static void start() throws Exception {
		// The mail and push servers start first so their ports are known when the mail host and
		// the push.gateway.url property are set.
		smtp.start();
		push = PushGatewayStandIn.start(0);
		// The property is set before WebApp.start so the push URL is already in place when the app
		// runs.
		System.setProperty("push.gateway.url", "http://127.0.0.1:" + push.getPort() + "/");
		LOG.setLevel(Level.FINE);
		app = WebApp.start(folder);
		// The mail host is stored as host:port on the server configuration, and saveServer
		// persists it before any share sends mail.
		VPServer server = AuthConfig.getServer();
		server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
		server.setMailServerEmail("server@example.com");
		AuthConfig.saveServer();

		// a project with its shared diagrams on, Admin its member, and Carol, who is not
		WebApp.Client web = app.login("Admin", app.password("Admin"));
		// The uploaded zip holds the revision list, an info.prop naming the archive, and revision
		// 1's model with project P1 and diagram D1. The trimmed servlet body is then posted to
		// process-upload.
		String upload = web.multipart("POST", "/UploadServlet", Map.of(), "file", "demo.zip", ClientRequestsTest.zip("revision.xml",
				"<Revisions name=\"Demo\" copyFromRevision=\"0\"><Revision revision=\"1\" user=\"alice\" datetime=\"1700000000000\" comment=\"first\"/></Revisions>",
				"info.prop", "demo.zip\n", "Demo.v1.vpp", "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\"/></Model>")).body.trim();
		web.json("POST", "/rest/admin/projects/import-with-revisions/process-upload", upload);
		// The import reply carries twId, which every protocol request uses, and the numeric
		// projectId, which the REST paths use.
		JSONObject project = new JSONObject(web.json("POST", "/rest/admin/projects/import-with-revisions", "{\"alice\":1}").body);
		twId = project.getString("twId");
		String features = "/rest/admin/projects/" + project.getInt("projectId");
		// The features PUT turns selriTia on with empty member, watcher and viewer lists; 204
		// means it succeeded. Members are added one at a time afterwards.
		assertEquals(204, web.json("PUT", features + "/features", "{\"displayName\":\"Demo\",\"selriTia\":true,\"members\":[],\"watchers\":[],\"viewerUsers\":[],\"viewerGroups\":[]}").status);
		// Adds member 1 to the project; the later ListUsers check expects Admin as the project's
		// first user.
		web.json("POST", features + "/members", "1");
		// Carol has no projects or groups, so she can reach the project only through shares. The
		// response body is her new id.
		carolId = Integer.parseInt(web.json("POST", "/rest/admin/members", "{\"email\":\"carol@example.com\",\"name\":\"Carol\",\"password\":\"Carol#2024pw\",\"active\":true,"
				+ "\"projects\":[],\"groups\":[],\"removedProjectsTwId\":[],\"removedGroupsTwId\":[],\"permission\":{}}").body.trim());

		// The login and call helpers of ClientRequestsTest use its static client, so the client
		// must point at this app before either runs.
		ClientRequestsTest.client = app.client();
		admin = ClientRequestsTest.login("Admin", app.password("Admin"), null).getString("sessionId");
		carol = ClientRequestsTest.login("carol@example.com", "Carol#2024pw", null).getString("sessionId");
		adminHash = call(admin, "Init", "{}").getString("clientRefreshHash");
		// Before anything is shared, Carol's Init fails with this message. carolHash is therefore
		// still null, and call sends no hash for her.
		assertEquals("Selritia is disabled for this project. Contact your system administrator for assistance.", call(carol, "Init", "{}").getString("errorMessage"),
				"nothing shared with Carol yet");
		// Sharing D1 with the message Please review produces the first mail and the older
		// notification that the third test reads.
		share("D1", "Main", "Please review");
		// With D1 shared, Carol's Init now succeeds and returns her hash.
		carolHash = call(carol, "Init", "{}").getString("clientRefreshHash");
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
		smtp.stop();
		push.stop();
	}

	@Test
	@Order(1)
	void aShareReachesTheViewerBySocketMailAndPush() throws Exception {
		// The device token is stored as the user's Android token, and the push payload later
		// addresses it in its to field.
		assertNull(call(carol, "UpdateDeviceToken", "{\"deviceToken\":\"carol-phone\"}").optString("errorMessage", null));
		assertEquals("carol-phone", user(carolId).getAndroidDeviceToken());
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		// The listener queues each text frame and then calls request(1); without that call, no
		// frame after the first is delivered. The listen message carries the client id taken from
		// Carol's hash.
		HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(app.base.replace("http", "ws") + "/ws/notification"), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
				messages.add(text.toString());
				socket.request(1);
				return null;
			}
		}).join().sendText("{\"action\":\"listen\",\"clientId\":\"" + clientId(carolHash) + "\"}", true);
		// The server answers OK to listen before any event is sent.
		assertEquals("OK", messages.poll(10, TimeUnit.SECONDS));
		call(carol, "ListSharedDiagrams", "{}");

		// Sharing D2 without a message returns the users it was shared with, Carol first. It also
		// sends a refresh event over Carol's socket.
		JSONArray shares = share("D2", "Second", null).getJSONArray("users");
		assertEquals("Carol", shares.getJSONObject(0).getString("name"));
		assertEquals("{\"type\":\"refresh\"}", messages.poll(10, TimeUnit.SECONDS));
		// The first Refresh reports sharedDiagramsReload and clears it, so the second Refresh
		// straight after reports false.
		assertTrue(call(carol, "Refresh", "{}").getBoolean("sharedDiagramsReload"));
		assertFalse(call(carol, "Refresh", "{}").getBoolean("sharedDiagramsReload"));

		// Waits up to 60 seconds for two mails, one for the D1 share at setup and one for D2;
		// index 1 is the second mail received.
		assertTrue(smtp.waitForIncomingEmail(60000, 2), "the mails of both shares");
		MimeMessage mail = smtp.getReceivedMessages()[1];
		assertEquals("Carol <carol@example.com>", mail.getAllRecipients()[0].toString());
		assertEquals("Admin has shared a diagram with you", mail.getSubject());
		// Polls up to 50 times at 200 ms, about 10 seconds, until a push arrives. If none arrives,
		// get(0) fails the test.
		for (int i = 0; i < 50 && push.received().isEmpty(); i++) Thread.sleep(200);
		JSONObject pushed = new JSONObject(push.received().get(0));
		assertEquals("carol-phone", pushed.getString("to"));
		assertEquals("new_share", pushed.getJSONObject("data").getString("type"));
	}

	@Test
	@Order(2)
	void usersSharesAndViewersOfTheProject() throws Exception {
		// In a shared-diagram entry, twId holds the diagram id (D1) and projectTwId holds the
		// project's twId.
		JSONArray diagrams = call(carol, "ListSharedDiagrams", "{}").getJSONArray("diagrams");
		assertEquals("D1 Main " + twId, diagrams.getJSONObject(0).getString("twId") + " " + diagrams.getJSONObject(0).getString("name") + " "
				+ diagrams.getJSONObject(0).getString("projectTwId"));
		assertEquals("Admin", call(admin, "ListUsers", "{\"projectId\":\"" + twId + "\"}").getJSONArray("users").getJSONObject(0).getString("name"));
		// a branch's users are its project's
		BranchRequest branch = new BranchRequest();
		branch.setName("Fixes");
		branch.setProjectId(twId);
		assertNull(DiagramLookup.getInstance().createBranch(DiagramLookup.getInstance().findSession(admin), branch).getError());
		// The branch's own twId is found by name, and ListUsers with that id still lists Admin.
		TWBranchCriteria branches = new TWBranchCriteria();
		branches.BranchName.eq("Fixes");
		assertEquals("Admin", call(admin, "ListUsers", "{\"projectId\":\"" + branches.uniqueTWBranch().getTwId() + "\"}").getJSONArray("users").getJSONObject(0).getString("name"));
		JSONObject shared = call(admin, "ListDiagramShares", "{\"projectId\":\"" + twId + "\",\"diagramId\":\"D1\"}").getJSONArray("users").getJSONObject(0);
		assertEquals(carolId + " true", shared.getInt("userInfoId") + " " + shared.getBoolean("accepted"));
		// An unknown diagram id gives an empty users list, not an error.
		assertEquals(0, call(admin, "ListDiagramShares", "{\"projectId\":\"" + twId + "\",\"diagramId\":\"D9\"}").getJSONArray("users").length());
		// Carol counts as a project viewer only through her shares.
		assertEquals(carolId, call(admin, "ListProjectViewers", "{\"projectId\":\"" + twId + "\"}").getJSONArray("users").getJSONObject(0).getInt("userInfoId"));
	}

	@Test
	@Order(3)
	void notificationsListedOpenedAndMarkedRead() throws Exception {
		JSONObject listed = call(carol, "ListNotifications", "{}");
		JSONArray notifications = listed.getJSONArray("notifications");
		// Two notifications are unread, one per share. They are listed newest first, so index 0 is
		// D2 and index 1 is D1.
		assertEquals(2, listed.getInt("unreadNotificationCount"));
		assertEquals("D2 D1", notifications.getJSONObject(0).getString("diagramVpId") + " " + notifications.getJSONObject(1).getString("diagramVpId"));
		JSONObject first = notifications.getJSONObject(1);
		// The D1 notification carries the share message as its summary and Admin as the sharer.
		assertEquals("6 Please review Admin", first.getInt("type") + " " + first.getString("summary") + " " + first.getString("updateByName"));
		// Offset 1 skips the newest notification, so the first one fetched is D1's.
		assertEquals(first.getInt("id"), call(carol, "FetchNotifications", "{\"offset\":1}").getJSONArray("notifications").getJSONObject(0).getInt("id"));
		String named = "{\"notificationId\":" + first.getInt("id") + ",\"read\":true}";
		// ShowNotificationDetail still reports the notification unread even with read:true in the
		// data; only OpenNotification marks it read.
		assertFalse(call(carol, "ShowNotificationDetail", named).getJSONObject("notification").getBoolean("read"));
		assertTrue(call(carol, "OpenNotification", named).getJSONObject("notification").getBoolean("read"));
		// D1 is set back to unread and D2 is marked read, so exactly one stays unread.
		assertNull(call(carol, "MarkNotificationRead", named.replace("\"read\":true", "\"read\":false")).optString("errorMessage", null));
		assertNull(call(carol, "MarkNotificationRead", "{\"notificationId\":" + notifications.getJSONObject(0).getInt("id") + ",\"read\":true}").optString("errorMessage", null));
		assertEquals(1, call(carol, "ListNotifications", "{}").getInt("unreadNotificationCount"));
		// Another user's notification gets the same not-found text as a missing id.
		assertEquals("Notification " + first.getInt("id") + " not found.", call(admin, "OpenNotification", named).getString("errorMessage"), "another user's");
		assertNull(call(carol, "CloseNotifications", "{}").optString("errorMessage", null));
	}

	@Test
	@Order(4)
	void layersShareLinkAndUnshare() throws Exception {
		// The JSON prefix is left open so each request can append its own fields and the closing
		// brace.
		String d3 = "{\"projectId\":\"" + twId + "\",\"diagramId\":\"D3\"";
		share("D3", "Third", null);
		// The layer option and its layer ids are stored on the TWPublishDiagram record for D3, as
		// the next lines read back.
		assertNull(call(admin, "UpdateShareLayerOption", d3 + ",\"shareLayerOption\":2,\"layerIds\":[\"L1\"]}").optString("errorMessage", null));
		TWPublishDiagramCriteria published = new TWPublishDiagramCriteria();
		published.vpId.eq("D3");
		TWPublishDiagram diagram = published.uniqueTWPublishDiagram();
		assertEquals("2 L1", diagram.getShareLayerOption() + " " + diagram.layers.toArray()[0].getLayerId());

		// Generating a code writes share-links.json in the organization's repository folder.
		call(admin, "GetDiagramShareCode", d3 + ",\"share\":true,\"generate\":true}");
		// a links file that cannot be read is not replaced by a new code
		Path links = Path.of(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "share-links.json");
		String kept = Files.readString(links);
		// With the file made unreadable, generating a code returns an error and leaves the file as
		// it was. The original contents are restored before the link is disabled.
		Files.writeString(links, "[");
		assertNotNull(call(admin, "GetDiagramShareCode", d3 + ",\"share\":true,\"generate\":true}").optString("errorMessage", null));
		assertEquals("[", Files.readString(links));
		Files.writeString(links, kept);
		assertNull(call(admin, "DisableDiagramShareLink", d3 + "}").optString("errorMessage", null));
		// After DisableDiagramShareLink, asking for all links returns none.
		assertEquals(0, call(admin, "GetDiagramShareCode", d3 + ",\"share\":true,\"all\":true}").getJSONArray("links").length());

		// UnshareDiagram returns the users still sharing D3, which is now none.
		assertEquals(0, call(admin, "UnshareDiagram", d3 + ",\"userInfoIds\":[" + carolId + "]}").getJSONArray("users").length());
		JSONArray diagrams = call(carol, "ListSharedDiagrams", "{}").getJSONArray("diagrams");
		for (int i = 0; i < diagrams.length(); i++) assertNotEquals("D3", diagrams.getJSONObject(i).getString("twId"));
	}

	@Test
	@Order(5)
	void followedDiagramsAndFolders() throws Exception {
		// Following D1 records Carol as its only watcher.
		assertNull(call(carol, "FollowDiagram", "{\"projectId\":\"" + twId + "\",\"diagramId\":\"D1\",\"follow\":true}").optString("errorMessage", null));
		VPUserCriteria watchers = new VPUserCriteria();
		watchers.createWatchedDiagramCriteria().vpId.eq("D1");
		assertEquals("Carol", watchers.uniqueVPUser().getInfo().getName());
		// Carol's followed folders are exactly the project's database id.
		assertArrayEquals(new int[] { TWProjectDAO.loadByTwId(twId).getId() }, DiagramFollowService.forUser(user(carolId)).getFolderIds());
	}

	@Test
	@Order(6)
	void sessionsValidatedTakenOfflineAndEnded() throws Exception {
		assertTrue(call(admin, "CheckFeature", "{\"feature\":\"publisher\"}").getBoolean("enabled"));
		assertEquals("Unknown feature: x", call(admin, "CheckFeature", "{\"feature\":\"x\"}").getString("errorMessage"));
		// The forged hash has the "x:clientId" shape that clientId splits, here "1:" plus Carol's
		// client id. Sent under Admin's session, it is rejected.
		String forged = Base64.getEncoder().encodeToString(("1:" + clientId(carolHash)).getBytes(StandardCharsets.UTF_8));
		assertEquals(INVALID, call(admin, "ListSharedDiagrams", "{\"clientRefreshHash\":\"" + forged + "\"}").getString("errorMessage"));
		assertEquals(INVALID, call(admin, "ValidateSession", "{\"clientRefreshHash\":\"" + forged + "\"}").getString("errorMessage"));
		// An explicit null counts as present for has(), so call adds no hash and the request goes
		// without one.
		assertEquals(INVALID, call(admin, "FollowTopic", "{\"clientRefreshHash\":null,\"topicId\":1,\"follow\":true}").getString("errorMessage"));

		assertNull(call(carol, "ValidateSession", "{}").optString("errorMessage", null));
		// After Offline, session checks fail until a Refresh, which succeeds and makes
		// ValidateSession pass again.
		assertNull(call(carol, "Offline", "{}").optString("errorMessage", null));
		assertEquals(INVALID, call(carol, "ValidateSession", "{}").getString("errorMessage"));
		assertEquals(INVALID, call(carol, "ListNotifications", "{}").getString("errorMessage"));
		assertNull(call(carol, "Refresh", "{}").optString("errorMessage", null));
		assertNull(call(carol, "ValidateSession", "{}").optString("errorMessage", null));

		// A second Init issues a new hash and invalidates the earlier one, since a session keeps
		// only one client. carolHash takes the new hash for the calls that follow.
		String again = call(carol, "Init", "{}").getString("clientRefreshHash");
		assertEquals(INVALID, call(carol, "ValidateSession", "{}").getString("errorMessage"), "one client a session");
		carolHash = again;
		// LogoutHandler ends the session. KeepAlive then fails, and so does the new hash even when
		// sent under Admin's session.
		assertEquals("true", ClientRequestsTest.client.form("POST", "/servlet/LogoutHandler", "sessionId", carol).body.trim());
		assertEquals(INVALID, call(carol, "KeepAlive", "{}").getString("errorMessage"));
		assertEquals(INVALID, call(admin, "ValidateSession", "{\"clientRefreshHash\":\"" + again + "\"}").getString("errorMessage"), "the clients of an ended session");
	}

	/** Admin shares the diagram of the project with Carol. */
	static JSONObject share(String diagram, String name, String message) throws Exception {
		// The values are concatenated into the JSON without escaping, so they must not contain
		// quotes. The message field is sent only when message is non-null.
		return call(admin, "InviteUsers", "{\"projectId\":\"" + twId + "\",\"diagramId\":\"" + diagram + "\",\"diagramName\":\"" + name
				+ "\",\"userInfoIds\":[" + carolId + "]" + (message == null ? "" : ",\"message\":\"" + message + "\"") + "}");
	}

	/** A request of the session's client, with its refresh hash unless the data names one; the result's data. */
	static JSONObject call(String session, String type, String data) throws Exception {
		// The hash is chosen by comparing session ids, so a session id equal to neither admin nor
		// carol sends no hash.
		JSONObject requestData = new JSONObject(data);
		String hash = session.equals(admin) ? adminHash : session.equals(carol) ? carolHash : null;
		if (!requestData.has("clientRefreshHash") && hash != null) requestData.put("clientRefreshHash", hash);
		byte[] answer = ClientRequestsTest.client.form("POST", "/servlet/SelriTiaHandler", "sessionId", session, "tmData",
				new JSONObject().put("requestType", type).put("requestData", requestData).toString()).bytes;
		// The servlet answer is gzip-compressed; it is unzipped and read as UTF-8 before parsing.
		String json = new String(new GZIPInputStream(new ByteArrayInputStream(answer)).readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(json).getJSONObject("resultData");
	}

	/**
	 * Decodes the hash as UTF-8 base64 and returns its second colon-separated field. A hash
	 * without a colon throws ArrayIndexOutOfBoundsException.
	 */
	static String clientId(String hash) {
		return new String(Base64.getDecoder().decode(hash), StandardCharsets.UTF_8).split(":")[1];
	}

	/**
	 * Finds the one VPUser whose info has this id.
	 */
	static VPUser user(int userInfoId) throws Exception {
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().userInfoId.eq(userInfoId);
		return criteria.uniqueVPUser();
	}
}
