/*
 * Starts the whole web application in a temporary folder, signs in the admin, and drives the
 * /rest/scrum endpoints as a page client. That client is identified by its X-VP-Session-Token
 * header and bound to the admin's session through X-VP-Session-Id. All tests share that page
 * client, so most of them first create a temp project, which the page then works in. Results are
 * checked through HTTP answers, direct HQL counts in the server's own persistent session,
 * websocket messages gathered by listen, and zip entries read by unzip.
 */
package com.vp.vpserver.server.scrum.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationUsageChange;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;
import com.vp.vpserver.shared.scrum.ScTeamDTO;

import app.notify.BackgroundServices;
import app.project.InstanceConfig;
import app.project.WebApp;
import app.session.SessionUtil;
import lib.units.SizeUnits;

/** The scrum REST jobs (/rest/scrum) of a signed-in page client, on the server as jetty:run starts it. */
class ScrumJobsTest {

	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client admin;
	/**
	 * Shared by every test; its session binding is made once in start.
	 */
	static WebApp.Client page;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		admin = app.login("Admin", app.password("Admin"));
		// a page names itself by its token; its first call names the session it acts in
		page = client("page-1");
		page.headers.put("X-VP-Session-Id", SessionUtil.getSessionId(app.session(admin)));
		// 204 shows the binding took; every later call of page sends the same headers.
		assertEquals(204, page.send("PUT", "/rest/scrum/projects/keep-alive", null, null).status);
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	static WebApp.Client client(String token) {
		WebApp.Client client = app.client();
		client.headers.put("X-VP-Session-Token", token);
		// Asks for JSON answers; the desktop client in the export test removes this header.
		client.headers.put("Accept", "application/json");
		return client;
	}

	/** A new temp project, which the page then shows; its id and TW id. */
	static JSONObject tempProject() throws Exception {
		// The answer carries the new project's numeric id and its trunkTwId, which the tests use
		// for the two styles of project route.
		return new JSONObject(page.json("POST", "/rest/scrum/projects/temp", null).body);
	}

	@Test
	void authorizedMethodsNeedASession() throws Exception {
		WebApp.Client stranger = client("stranger");
		// A token that no call has bound to a session is refused.
		assertEquals(401, stranger.get("/rest/scrum/storymap").status);
		assertEquals(401, stranger.json("POST", "/rest/scrum/projects/1/tags", "{\"newTags\":[{\"name\":\"x\",\"active\":true}]}").status);
		stranger.headers.put("X-VP-Session-Id", "no-such-session");
		// A session id that the server does not know is refused too.
		assertEquals(401, stranger.get("/rest/scrum/projects/x/userstories/basic").status);
		// a page with a session passes, but the Starter online edition stays required where it is asked for
		assertEquals(403, page.send("POST", "/rest/scrum/projects/1/select", null, null).status);
	}

	@Test
	void storyMapCarriesCardsReleasesAndUserStories() throws Exception {
		JSONObject project = tempProject();
		JSONObject initial = new JSONObject(page.get("/rest/scrum/storymap").body);
		// Card 1 of a new project's map is its default user task, the second name in the default
		// list checked below.
		int userTask = initial.getJSONArray("cards").getJSONObject(1).getJSONObject("card").getInt("id");
		// The release and epic calls answer with the new id as plain text.
		int release = Integer.parseInt(page.form("POST", "/rest/scrum/storymap/release", "name", "Beta").body);
		int epic = Integer.parseInt(page.form("POST", "/rest/scrum/storymap/card/epic", "userTaskId", "" + userTask, "name", "Pay",
				"releaseId", "" + release).body);
		page.json("POST", "/rest/scrum/projects/" + project.getString("trunkTwId") + "/userstories", "Card payment");
		int tag = new JSONArray(page.json("POST", "/rest/scrum/projects/" + project.getInt("id") + "/tags",
				"{\"newTags\":[{\"name\":\"ui\",\"active\":true}]}").body).getJSONObject(0).getInt("id");

		JSONObject map = new JSONObject(page.get("/rest/scrum/storymap").body);
		// Releases keep creation order: the two defaults, then Beta.
		assertEquals("[Release 1, Release 2, Beta]", names(map.getJSONArray("releases"), null));
		assertEquals("[General Activity, General User Task, General Epic, Pay]", names(map.getJSONArray("cards"), "card"));
		// The epic is the fourth card, after the three default cards.
		JSONObject card = map.getJSONArray("cards").getJSONObject(3);
		assertEquals(3, card.getInt("cardType"));
		assertEquals(epic, card.getJSONObject("card").getInt("id"));
		assertEquals(userTask, card.getInt("parentId"));
		assertEquals(release, card.getInt("releaseId"));
		assertEquals("[Card payment]", names(map.getJSONArray("userStories"), "card"));
		// filtered by a tag that no user story has
		assertEquals(0, new JSONObject(page.get("/rest/scrum/storymap?filteredTag=" + tag).body).getJSONArray("userStories").length());
	}

	@Test
	void cardOfAnotherProjectIsNeitherRenamedNorDeleted() throws Exception {
		tempProject();
		int userTask = new JSONObject(page.get("/rest/scrum/storymap").body).getJSONArray("cards").getJSONObject(1).getJSONObject("card").getInt("id");
		int epic = Integer.parseInt(page.form("POST", "/rest/scrum/storymap/card/epic", "userTaskId", "" + userTask, "name", "Pay").body);
		// The card ids below belong to the first project, so the rename and delete must fail with
		// 404.
		tempProject(); // the page now shows another project
		page.get("/rest/scrum/storymap");
		assertEquals(404, page.json("PUT", "/rest/scrum/storymap/card/" + epic + "/name", "Renamed").status);
		assertEquals(404, page.send("DELETE", "/rest/scrum/storymap/card/" + epic, null, null).status);
		// The row still has its original name, so neither call changed anything.
		assertEquals(1, count("select count(*) from ScCard where cardId = " + epic + " and name = 'Pay'"));
	}

	@Test
	void userStoryDetails() throws Exception {
		String twId = tempProject().getString("trunkTwId");
		page.json("POST", "/rest/scrum/projects/" + twId + "/userstories", "Sign up");
		JSONArray details = new JSONArray(page.get("/rest/scrum/projects/" + twId + "/userstories/detail").body);
		assertEquals(1, details.length());
		JSONObject story = details.getJSONObject(0);
		assertEquals("Sign up", story.getString("name"));
		// US001 is the user id of the first user story in a new project.
		assertEquals("US001", story.getString("userId"));
		assertTrue(story.getInt("userStoryId") > 0 && story.getInt("status") > 0 && story.getLong("modifiedAt") > 0, story.toString());
	}

	@Test
	void usageRecountTakesAProjectWithUserStories() throws Exception {
		String twId = tempProject().getString("trunkTwId");
		page.json("POST", "/rest/scrum/projects/" + twId + "/userstories", "One");
		page.json("POST", "/rest/scrum/projects/" + twId + "/userstories", "Two");
		Session session = VPServerDesignPersistentManager.instance().getSession().getHibernateSession();
		session.beginTransaction();
		// Both usages are set to 999999 directly, so any value left after the recount can be told
		// apart from it.
		session.createQuery("update " + VPOrganization.class.getName() + " set currentDiskUsage = 999999").executeUpdate();
		session.createQuery("update " + TWProject.class.getName() + " set ueXcelerDiskUsage = 999999").executeUpdate();
		session.getTransaction().commit();
		// Clearing drops entities the shared session already holds, so later reads see the
		// database.
		session.clear();

		app.pointSettingsHere(); // the forms service that the recount asks
		InstanceConfig.getInstance().getEmbeddedServer().recalculateAllDiskUsage(true);
		session.clear();
		// the reset stands only when the whole recount went through
		assertNotEquals(999999L, session.createQuery("select currentDiskUsage from " + VPOrganization.class.getName()).uniqueResult());
		// the project's uexceler usage, reset, with the recount's change that the delayed update adds to it: 4 KB a user story
		long usage = (Long) session.createQuery("select ueXcelerDiskUsage from " + TWProject.class.getName() + " where TwId = :project")
				.setParameter("project", twId).uniqueResult();
		for (Object change : session.createQuery("select diskUsage from " + VPOrganizationUsageChange.class.getName()
				+ " where trunkTwId = :project and usageType = :type").setParameter("project", twId).setParameter("type", 'x').list()) {
			usage += (Long) change;
		}
		// Two stories at 4096 bytes each are 8192 bytes, converted by SizeUnits.toKilobytes.
		// Stored usage plus the pending 'x' changes must reach that sum, whether or not the
		// delayed update has run.
		assertEquals(SizeUnits.toKilobytes(2 * 4096L), usage);
	}

	@Test
	void projectAnswerNamesItsTeams() throws Exception {
		JSONObject project = tempProject();
		page.get("/rest/scrum/storymap");
		// the select answer (Starter edition only) as the resource builds it
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		ScTeamDTO[] teams = ScProjectResource.selectProjectImpl(request, TWProjectDAO.loadByProjectId(project.getInt("id")), 1, null)
				.getTeams();
		assertEquals(1, teams.length);
		assertEquals("Default Team", teams[0].getName());
		assertTrue(teams[0].getId() > 0);
	}

	@Test
	void exportAnswersEveryQueryAndFeedsTheDesktopArchive() throws Exception {
		String twId = tempProject().getString("trunkTwId");
		page.get("/rest/scrum/storymap");
		page.json("POST", "/rest/scrum/projects/" + twId + "/userstories", "Search");

		Map<String, String> entries = unzip(admin.get("/rest/scrum/projects/" + twId + "/export").bytes);
		// TreeMap keys give the entry names sorted, which the failure message prints.
		assertEquals(14, entries.size(), entries.keySet().toString());
		assertTrue(entries.get("ScTeam.json").contains("\"name\":\"Default Team\""), entries.get("ScTeam.json"));
		assertTrue(entries.get("UxUserStory.json").contains("\"name\":\"Search\""), entries.get("UxUserStory.json"));
		// The release's userStories list is empty because the new story was not placed in a
		// release.
		assertTrue(entries.get("ScRelease.json").contains("\"userStories\":[]"), entries.get("ScRelease.json"));
		assertTrue(entries.containsKey("TmMilestone.json") && entries.containsKey("UxUserStoryConfirmation.json"));

		// Uses the same page token as page, without the JSON Accept header.
		WebApp.Client desktop = client("page-1");
		desktop.headers.remove("Accept");
		WebApp.Answer vux = desktop.get("/rest/scrum/projects/" + twId + "/download-vux?modifiedAt=0");
		assertEquals(200, vux.status);
		assertTrue(vux.headers.firstValue("checksum").isPresent());
		// The archive from download-vux must hold exactly the entry names of the export.
		assertEquals(entries.keySet(), unzip(vux.bytes).keySet());
	}

	@Test
	void deletingATempProjectLeavesNoneOfItsRows() throws Exception {
		JSONObject project = tempProject();
		int projectId = project.getInt("id");
		String twId = project.getString("trunkTwId");
		page.get("/rest/scrum/storymap");
		page.form("POST", "/rest/scrum/storymap/card/backlog", "vpId", "uc-1", "name", "Log in", "modelType", "UseCase");
		page.json("POST", "/rest/scrum/projects/" + twId + "/userstories", "Reset password");
		assertEquals(1, count("select count(*) from ScModelElement where vpId = 'uc-1'"));

		assertEquals(204, page.send("DELETE", "/rest/scrum/projects/temp/" + twId, null, null).status);
		// Deletion may finish after the answer, so the loop polls every 100 ms for up to 10 s
		// until the project row is gone. If it times out, the last assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (count("select count(*) from TWProject where projectId = " + projectId) > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Card, release and team rows are keyed by numeric project id, and user story rows by the
		// trunk TW id.
		for (String entity : new String[] { "ScCard", "ScRelease", "ScTeam" }) {
			assertEquals(0, count("select count(*) from " + entity + " where projectId = " + projectId), entity);
		}
		for (String entity : new String[] { "UxUserStory", "UxUserStoryStatus" }) {
			assertEquals(0, count("select count(*) from " + entity + " where twProjectId = '" + twId + "'"), entity);
		}
		assertEquals(0, count("select count(*) from ScModelElement where vpId = 'uc-1'"));
		assertEquals(0, count("select count(*) from TWProject where projectId = " + projectId));
	}

	@Test
	void savingTagsTellsTheProjectPagesOnce() throws Exception {
		JSONObject project = tempProject();
		BlockingQueue<String> notices = listen("/ws/vpserver", "{\"action\":\"listen\",\"twProjectId\":\"" + project.getString("trunkTwId") + "\"}");
		// The listen call is answered with a projectModified message, which is taken off the queue
		// before tags are saved.
		assertEquals("{\"action\":\"projectModified\"}", notices.poll(10, TimeUnit.SECONDS)); // the answer to listen
		page.json("POST", "/rest/scrum/projects/" + project.getInt("id") + "/tags", "{\"newTags\":[{\"name\":\"api\",\"active\":true}]}");
		List<String> actions = new ArrayList<>();
		// Collects messages until 2 s pass without one, so a repeated notice would show as an
		// extra entry.
		for (String notice; (notice = notices.poll(2, TimeUnit.SECONDS)) != null;) {
			actions.add(new JSONObject(notice).getString("action"));
		}
		assertEquals(List.of("projectModified", "projectTagsUpdated"), actions);
	}

	@Test
	void activityIsReorderedAndALinkedOneSentToTheBacklog() throws Exception {
		tempProject();
		int first = new JSONObject(page.get("/rest/scrum/storymap").body).getJSONArray("cards").getJSONObject(0).getJSONObject("card").getInt("id");
		int second = Integer.parseInt(page.form("POST", "/rest/scrum/storymap/card/activity", "name", "Second").body.trim());
		// The body is the id of the first activity card, and 204 shows the reorder was accepted.
		assertEquals(204, page.json("PUT", "/rest/scrum/storymap/card/" + second + "/order", String.valueOf(first)).status);
		int linked = Integer.parseInt(page.form("POST", "/rest/scrum/storymap/card/backlog", "vpId", "E1", "name", "Linked", "modelType", "UseCase").body.trim());
		assertEquals(204, page.json("PUT", "/rest/scrum/storymap/card/activity/" + linked + "/to-backlog", null).status);
	}

	@Test
	void storyMapImageIsWrittenOnlyToAProjectOfTheUser() throws Exception {
		String image = "/rest/scrum/storymap/" + tempProject().getInt("id") + "/image";
		// The page's session owns the project, so the upload is accepted.
		assertEquals(204, page.send("PUT", image, new byte[] { 1, 2 }, "application/octet-stream").status);
		admin.json("POST", "/rest/admin/members", "{\"email\":\"erin@example.com\",\"name\":\"Erin\",\"password\":\"Erin#2024pw\",\"active\":true,"
				+ "\"projects\":[],\"groups\":[],\"removedProjectsTwId\":[],\"removedGroupsTwId\":[],\"permission\":{}}");
		WebApp.Client erin = client("page-erin");
		// The new member's page client is bound to that member's own session, like page in start.
		erin.headers.put("X-VP-Session-Id", SessionUtil.getSessionId(app.session(app.login("erin@example.com", "Erin#2024pw"))));
		assertEquals(204, erin.send("PUT", "/rest/scrum/projects/keep-alive", null, null).status);
		// The new member was given no projects, so writing the same image path is refused.
		assertEquals(403, erin.send("PUT", image, new byte[] { 9 }, "application/octet-stream").status);
	}

	@Test
	void refreshSchedulersTellTheUsersClients() throws Exception {
		// vpuser (user info 2) joins a Tasifier project; making a project needs the admin's sign-in too
		WebApp.Client creator = client("page-1");
		// The admin's cookies are copied so this client carries the admin's sign-in together with
		// the page token.
		admin.cookies.getCookieStore().getCookies().forEach(c -> creator.cookies.getCookieStore().add(URI.create(app.base), c));
		assertEquals(200, creator.json("POST", "/rest/scrum/projects/create",
				"{\"projectName\":\"Tasks\",\"projectMemberIds\":[1,2],\"tasifier\":true}").status);
		// a comment-protocol client of vpuser, as its login keeps it, listens on /ws/notification
		SelriTiaServerRefreshHash state = new SelriTiaServerRefreshHash();
		state.setUserInfoId(2);
		// Registers client-2 with user info 2, the user the notification socket then listens for.
		BackgroundServices.getInstance().register("client-2", state);
		BlockingQueue<String> notices = listen("/ws/notification", "{\"action\":\"listen\",\"clientId\":\"client-2\"}");
		assertEquals("OK", notices.poll(10, TimeUnit.SECONDS));

		// the member is deactivated: the refresh of the member's projects and profile is scheduled
		JSONObject member = new JSONObject(admin.get("/rest/admin/members/2").body);
		member.put("active", false);
		assertEquals(204, admin.json("PUT", "/rest/admin/members/2", member.toString()).status);
		// Nothing may arrive within the first second, because the refresh is scheduled with a
		// delay.
		assertNull(notices.poll(1, TimeUnit.SECONDS), "told before the refresh delay");
		assertEquals("{\"type\":\"refresh\"}", notices.poll(10, TimeUnit.SECONDS));
	}

	/**
	 * Reads each item's name, from the item itself when inner is null or else from its inner
	 * object. The result is a string in List.toString form, such as "[Beta]".
	 */
	static String names(JSONArray list, String inner) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = inner == null ? list.getJSONObject(i) : list.getJSONObject(i).getJSONObject(inner);
			names.add(item.getString("name"));
		}
		return names.toString();
	}

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// ZipInputStream.readAllBytes reads only up to the end of the current entry, so
				// each value holds just that entry's text.
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	static long count(String hql) throws Exception {
		Session session = VPServerDesignPersistentManager.instance().getSession().getHibernateSession();
		// Drops entities the shared session kept from earlier reads before counting.
		session.clear();
		// Only the first "from" gets the model package, so "from ScCard where …" becomes "from
		// com.vp.vpserver.server.model.ScCard where …".
		return ((Number) session.createQuery(hql.replaceFirst("from (\\w+)", "from com.vp.vpserver.server.model.$1")).uniqueResult())
				.longValue();
	}

	/** The messages of a websocket of the server, after the first message sent to it. */
	static BlockingQueue<String> listen(String path, String first) {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		// The socket URL is the base with http replaced by ws, so an https base becomes wss.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", app.base)
				.buildAsync(URI.create(app.base.replace("http", "ws") + path), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						messages.add(data.toString());
						// The JDK delivers only as many messages as were requested, so each
						// message asks for the next one.
						ws.request(1);
						return null;
					}
				}).join();
		// The queue already exists when the first message is sent, so answers to it are collected.
		socket.sendText(first, true);
		return messages;
	}
}
