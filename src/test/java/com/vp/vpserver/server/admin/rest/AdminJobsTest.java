/*
 * Exercises admin REST jobs against one web app started in a temporary folder, with a static admin
 * client signed in once and shared by all tests. Helpers create projects and members over
 * /rest/admin, find a project by name in the project list, and create branches through
 * DiagramLookup using the admin's server session. Project size is counted in the background, so
 * awaitSize polls for it. All tests run against the same app, so each test uses its own project
 * names and member emails, and branch ids are read with a direct criteria query.
 */
package com.vp.vpserver.server.admin.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.model.TWBranchCriteria;

import app.install.AuthConfig;
import app.project.InstanceConfig;
import app.project.WebApp;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import core.log.Log2;
import core.protocol.BranchRequest;

/** The admin jobs on projects and members, through /rest/admin as jetty:run serves it. */
class AdminJobsTest {

	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client admin;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		admin = app.login("Admin", app.password("Admin"));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void createdProjectHasRevisionOneWithItsFileAndUsageAndBranches() throws Exception {
		JSONObject project = create("Alpha");
		JSONArray revisions = new JSONObject(admin.get("/rest/admin/projects/" + project.getString("twId") + "/revisions").body).getJSONArray("list");
		assertEquals(1, revisions.length());
		assertEquals("Admin", revisions.getJSONObject(0).getString("user"));
		// The repository keeps a project under Projects/<name> with one level of subfolders, and
		// revision 1 is stored in the first of them as Alpha.v1.vpp.
		File[] months = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Projects/Alpha").listFiles();
		assertTrue(new File(months[0], "Alpha.v1.vpp").isFile());
		// awaitSize returns 295 only once the background count reaches it, so this assertion fails
		// only if the count never gets there.
		assertEquals(295, awaitSize(project, 295));
		branch(project, "first");
		assertEquals("first", branches(project, "").getJSONArray("list").getJSONObject(0).getString("name"));
	}

	@Test
	void scrumCreateMakesAScrumProject() throws Exception {
		WebApp.Client scrum = app.login("Admin", app.password("Admin"));
		// The scrum route is called with these two headers, the id being taken from this client's
		// own server session.
		scrum.headers.put("X-VP-Session-Token", "scrum-page");
		scrum.headers.put("X-VP-Session-Id", SessionUtil.getSessionId(app.session(scrum)));
		scrum.json("POST", "/rest/scrum/projects/create", "{\"projectName\":\"Sprints\",\"projectMemberIds\":[1]}");
		assertTrue(find("Sprints").getBoolean("scrum"));
	}

	@Test
	void featuresSaveKeepsMembersAndGroupsAndCountsUsage() throws Exception {
		JSONObject project = create("Features");
		int size = awaitSize(project, 295);
		admin.json("POST", "/rest/admin/groups", "{\"name\":\"Team\",\"members\":[],\"projects\":[]}");
		JSONArray all = new JSONArray(admin.get("/rest/admin/members/active?showGroup=true").body);
		// The new group is taken to be the last entry of the active list shown with groups.
		int group = all.getJSONObject(all.length() - 1).getInt("id");
		String path = "/rest/admin/projects/" + project.getInt("projectId");
		WebApp.Answer saved = admin.json("PUT", path + "/features", "{\"displayName\":\"Features\",\"members\":[1,2],\"groups\":[" + group + "],\"watchers\":[1]}");
		assertEquals(204, saved.status, saved.body);
		JSONObject both = new JSONObject(admin.get(path + "/membersAndGroups").body);
		assertEquals(2, both.getJSONArray("members").length());
		assertEquals(group, both.getJSONArray("groups").getInt(0));
		assertEquals(size + 1, awaitSize(project, size + 1), "a member and a watcher, 512 bytes each");
		// a save without watchers leaves them; one without the watcher drops it
		String members = "\"displayName\":\"Features\",\"members\":[1,2],\"groups\":[" + group + "]";
		assertEquals(204, admin.json("PUT", path + "/features", "{" + members + "}").status);
		assertEquals(1, new JSONObject(admin.get(path).body).getJSONArray("projectWatchers").length());
		assertEquals(204, admin.json("PUT", path + "/features", "{" + members + ",\"watchers\":[]}").status);
		assertEquals(0, new JSONObject(admin.get(path).body).getJSONArray("projectWatchers").length());
	}

	@Test
	void branchPagesOfOneProjectCarryTheirHash() throws Exception {
		JSONObject paged = create("Paged"), other = create("Other");
		branch(other, "x1");
		branch(paged, "a1");
		branch(other, "x2");
		branch(paged, "a2");
		branch(paged, "a3");
		// The hash weighs each branch id by its 1-based position in this project's list, so
		// Other's branches do not count. With ids 5, 7 and 9, the full hash is 5 + 14 + 27 = 46
		// and firstTwo is 19.
		int firstTwo = branchId("a1") + 2 * branchId("a2");
		JSONObject all = branches(paged, "");
		assertEquals(firstTwo + 3 * branchId("a3"), all.getInt("hash"));
		// from=2 with the hash of the first two rows marks the client's copy as current, so only
		// a3 is sent and reloaded is false.
		JSONObject next = branches(paged, "?from=2&hash=" + firstTwo);
		assertFalse(next.getBoolean("reloaded"));
		assertEquals("a3", next.getJSONArray("list").getJSONObject(0).getString("name"));
		assertEquals(all.getInt("hash"), next.getInt("hash"));
		// A hash off by one marks the client's rows as stale, so the whole list of three comes
		// back with reloaded true.
		JSONObject stale = branches(paged, "?from=2&hash=" + (firstTwo + 1));
		assertTrue(stale.getBoolean("reloaded"));
		assertEquals(3, stale.getJSONArray("list").length());
	}

	@Test
	void memberWithTheDeleteRightOnlyDeletes() throws Exception {
		// The permission JSON is embedded raw in the member body, and {} grants no rights.
		member("deleter@example.com", "{\"memberDelete\":true}");
		int victim = member("victim@example.com", "{}");
		WebApp.Client deleter = app.login("deleter@example.com", "Secret#2024x");
		// With no body and no content type, send issues a bare DELETE.
		assertEquals(204, deleter.send("DELETE", "/rest/admin/members/" + victim, null, null).status);
		assertFalse(admin.get("/rest/admin/members").body.contains("victim@example.com"));
	}

	@Test
	void memberWithoutRightsSeesOnlyTheirOwnDetails() throws Exception {
		int own = member("plain@example.com", "{}");
		int other = member("seen@example.com", "{}");
		WebApp.Client plain = app.login("plain@example.com", "Secret#2024x");
		assertEquals(200, plain.get("/rest/admin/members/" + own).status);
		assertEquals(403, plain.get("/rest/admin/members/" + other).status);
	}

	@Test
	void profileKeepsTheUploadedPhotoAndAttachmentsCanBeDeleted() throws Exception {
		int id = member("photo@example.com", "{}");
		WebApp.Client user = app.login("photo@example.com", "Secret#2024x");
		WebApp.Answer saved = user.form("PUT", "/rest/admin/members/profile", "name", "Pia Photo", "existingPassword", "Secret#2024x",
				"newPassword", "Other#2025x", "uploadFileId", upload(user));
		assertEquals(200, saved.status, saved.body);
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(admin.get("/rest/admin/members/" + id + "/photo?width=30").bytes));
		assertEquals(30, photo.getWidth());
		// The 60 x 30 upload scaled to width 30 keeps its 2:1 ratio, which gives a height of 15.
		assertEquals(15, photo.getHeight());
		assertEquals(Color.RED.getRGB(), photo.getRGB(10, 10));
		// Signing in with the new password shows that the profile save changed it.
		app.login("photo@example.com", "Other#2025x");

		String attachment = upload(user);
		assertEquals("true", user.json("DELETE", "/rest/admin/members/attachment", "[\"" + attachment + "\"]").body);
		// The delete answers with the text true, and the stored file is gone from the member's
		// upload path.
		assertFalse(MemberResource.getUploadRealPath(id, attachment).exists());
	}

	@Test
	void invitationsWithoutMailLogTheActivationLinks() throws Exception {
		// With this mail host, the invitation is expected to be written to the log instead of
		// being mailed.
		AuthConfig.getServer().setMailHost("BYPASS_SEND_EMAIL");
		AuthConfig.getServer().setMailServerEmail("teamwork@localhost");
		AuthConfig.saveServer();
		WebApp.Answer invited = admin.json("PUT", "/rest/admin/members/invite", "[{\"id\":\"guest@example.com\",\"value\":\"Guest\"}]");
		assertEquals(204, invited.status, invited.body);
		String log = Files.readString(Log2.getLogFile().toPath());
		// The log must hold the invited email followed by an initaccount.jsp activation link whose
		// code is made of word characters.
		assertTrue(log.matches("(?s).*guest@example.com: http://localhost:8080/initaccount.jsp\\?code=\\w+.*"), log);
	}

	static JSONObject create(String name) throws Exception {
		WebApp.Answer created = admin.json("POST", "/rest/admin/projects", "{\"projectName\":\"" + name + "\",\"projectMemberIds\":[1]}");
		assertEquals(200, created.status, created.body);
		return new JSONObject(created.body);
	}

	static JSONObject find(String name) throws Exception {
		JSONArray projects = new JSONArray(admin.get("/rest/admin/projects").body);
		for (int i = 0; i < projects.length(); i++) {
			if (projects.getJSONObject(i).getString("name").equals(name)) return projects.getJSONObject(i);
		}
		throw new AssertionError(name + " not in " + projects);
	}

	/** The project's counted size (KB) once it is the one expected, or as it stands after 20 s. */
	static int awaitSize(JSONObject project, int expected) throws Exception {
		int size = -1;
		// The sleep sits in the update clause, so it runs after every read: up to 80 reads, 250 ms
		// apart, about 20 s.
		for (int i = 0; i < 80 && size != expected; i++, Thread.sleep(250)) {
			size = find(project.getString("name")).getInt("size");
		}
		return size;
	}

	static void branch(JSONObject project, String name) throws Exception {
		BranchRequest request = new BranchRequest();
		request.setName(name);
		request.setProjectId(project.getString("twId"));
		DiagramLookup lookup = DiagramLookup.getInstance();
		// createBranch reports failure through getError rather than by throwing, so null here
		// means the branch was made.
		assertNull(lookup.createBranch(lookup.findSession(SessionUtil.getSessionId(app.session(admin))), request).getError());
	}

	static JSONObject branches(JSONObject project, String query) throws Exception {
		return new JSONObject(admin.get("/rest/admin/projects/" + project.getInt("projectId") + "/branches" + query).body);
	}

	static int branchId(String name) throws Exception {
		TWBranchCriteria criteria = new TWBranchCriteria();
		criteria.BranchName.eq(name);
		return criteria.uniqueTWBranch().getId();
	}

	static int member(String email, String permission) throws Exception {
		WebApp.Answer created = admin.json("POST", "/rest/admin/members", "{\"name\":\"" + email + "\",\"email\":\"" + email
				+ "\",\"password\":\"Secret#2024x\",\"active\":true,\"permission\":" + permission + ",\"projects\":[],\"groups\":[]}");
		assertEquals(200, created.status, created.body);
		// The create answer's body is the new member's id as plain text.
		return Integer.parseInt(created.body);
	}

	/** A red 60 x 30 picture sent to the upload servlet; its stored name. */
	static String upload(WebApp.Client client) throws Exception {
		BufferedImage image = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 60; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, Color.RED.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The upload servlet answers with the stored name, trimmed of surrounding whitespace.
		return client.multipart("POST", "/UploadServlet", Map.of(), "file", "me.png", png.toByteArray()).body.trim();
	}
}
