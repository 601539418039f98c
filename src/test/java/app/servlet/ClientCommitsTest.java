/*
 * Drives the desktop client's commits through the servlet endpoints, against the server and
 * imported project that ClientRequestsTest sets up, reusing its static folder, client, session and
 * project id. The start hook hands this class's temporary folder to ClientRequestsTest before
 * starting it, and the stop hook shuts the mail server down before the server. The merge,
 * mergeFile and createBranch helpers wrap each request in a JSON body, with the data
 * base64-encoded where the request carries data. The await helper polls a freshly reloaded
 * project, branch or mailbox, because disk usage and commit mail can lag behind the commit that
 * causes them. All tests share one project, so each commit adds a revision that later tests see.
 */
package app.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.model.*;

import app.install.AuthConfig;
import core.util.FileHasher;
import lib.units.SizeUnits;

/**
 * The desktop client's commits through /servlet/<Name> on the project that ClientRequestsTest
 * imports (revision 2: a Diagram D1 with the shape S2): a project and a file merged into new
 * revisions, the commit mail, branches and tags.
 */
class ClientCommitsTest {

	/**
	 * JUnit injects this only for the class being run, so start copies it into ClientRequestsTest,
	 * whose own field would otherwise stay unset.
	 */
	@TempDir
	static Path folder;
	/**
	 * Port 0 lets the mail server take a free port; the watcher test reads the real port back
	 * through smtp.getSmtp().getPort().
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeAll
	static void start() throws Exception {
		// usage updates of outdated trunks and branches run after 5 seconds instead of a minute
		System.setProperty("vpserver.debug", "true");
		// Must come before ClientRequestsTest.start, which starts the server in this folder; the
		// data walks below search folder.resolve("data").
		ClientRequestsTest.folder = folder;
		ClientRequestsTest.start();
		// The mail server is only wired into the server's settings inside the watcher test, so it
		// can start after the server does.
		smtp.start();
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		ClientRequestsTest.stop();
	}

	@Test
	void clientCommitsAProject() throws Exception {
		// The first merge re-commits the imported revision 2 model, so the usage read once it
		// settles is a baseline the next commit is measured against.
		merge(ClientRequestsTest.twId, "base", "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\"><Shape id=\"S2\" name=\"Invoice\"/></Diagram></Model>");
		// settled waits until no revision's usage update is pending, so the baseline is not read
		// halfway through an update.
		long usage = settled().getProjectDiskUsage();
		JSONObject answer = merge(ClientRequestsTest.twId, "add order", "<Model><Project id=\"P1\" name=\"Demo\"/><Class id=\"C1\" name=\"Order\"/>"
				+ "<Diagram id=\"D1\"><Shape id=\"S2\" name=\"Invoice\" x=\"5\"/><Shape id=\"S3\" name=\"Order\" model=\"C1\"/></Diagram></Model>");
		int revision = answer.getInt("revision");
		JSONObject log = answer.getJSONObject("log");
		assertEquals("C1", ids(log, "createdRecords"));
		// the project element lost the latest revision's RevisionInfo; D1 holds changed shapes
		assertEquals("P1 D1", ids(log, "updatedRecords"));
		// S3 is new, and S2 counts as updated because it gained x="5"; the created list comes
		// first in the joined string.
		assertEquals("S3 S2", ids(log, "createdItems") + " " + ids(log, "updatedItems"));

		// limit 1 returns only the newest revision, which must be the one this commit created.
		String latest = ClientRequestsTest.client.form("POST", "/servlet/ExportDiagramListHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "limit", "1").body;
		assertTrue(latest.startsWith("<Revisions><Revision comment=\"add order\" revision=\"" + revision + "\""), latest);
		byte[] shape = ClientRequestsTest.client.form("POST", "/servlet/GetVPDiagramShapeHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "version", String.valueOf(revision), "diagramId", "S3").bytes;
		// ISO_8859_1 maps each byte to exactly one char, so the zip entry name S3.xml can be found
		// in the binary answer without any decoding errors.
		assertTrue(new String(shape, StandardCharsets.ISO_8859_1).contains("S3.xml"));

		long bytes = 0;
		try (Stream<Path> files = Files.walk(folder.resolve("data"))) {
			// The stream is cast to Iterable through its iterator so that Files.size, which throws
			// IOException, can run in a plain loop rather than in a lambda.
			for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("Demo.v" + revision + "."))::iterator) {
				bytes += Files.size(file);
			}
		}
		// The project usage must grow by exactly this revision's stored files, converted with
		// SizeUnits.toKilobytes.
		assertEquals(usage + SizeUnits.toKilobytes(bytes), settled().getProjectDiskUsage());
	}

	@Test
	void clientCommitsAProjectArchiveWithItsFileHistories() throws Exception {
		// The zip helper takes alternating entry names and contents, so this archive holds a
		// .project entry and one extra file.
		byte[] archive = ClientRequestsTest.zip("project/.project", "<Project id=\"P1\" name=\"Demo\"/>", "images/logo.txt", "LOGO");
		int revision = merge(ClientRequestsTest.twId, "archive", archive).getInt("revision");
		Path file;
		try (Stream<Path> files = Files.walk(folder.resolve("data"))) {
			// findFirst().get() throws if the commit stored no .vpp file for the new revision,
			// which fails the test.
			file = files.filter(f -> f.getFileName().toString().equals("Demo.v" + revision + ".vpp")).findFirst().get();
		}
		try (ZipFile zip = new ZipFile(file.toFile())) {
			String project = new String(zip.getInputStream(zip.getEntry("project/.project")).readAllBytes(), StandardCharsets.UTF_8);
			// The server writes the new revision number into the stored .project entry.
			assertTrue(project.contains("revision=\"" + revision + "\""), project);
			String histories = new String(zip.getInputStream(zip.getEntry("project/.fileHistories")).readAllBytes(), StandardCharsets.UTF_8);
			// Each .fileHistories line is "path:hash" ended by the platform line separator, and
			// the .project hash is taken over the stored text, which includes the revision.
			assertEquals("project/.project:" + FileHasher.hash(project) + System.lineSeparator() + "images/logo.txt:"
					+ FileHasher.hash("LOGO") + System.lineSeparator(), histories);
		}
	}

	@Test
	void clientCommitsAFile() throws Exception {
		long usage = project().getFileDiskUsage();
		// A directory with a client-chosen id F9; any non-zero revision counts as a successful
		// commit.
		assertNotEquals(0, mergeFile("{\"fileId\":\"F9\",\"name\":\"docs\",\"directory\":true}").getInt("revision"));
		// Without a fileId the server assigns one and returns it, and later requests refer to the
		// file by that id.
		String fileId = mergeFile("{\"name\":\"spec.txt\",\"parentId\":\"F9\",\"data\":\"" + base64("v1") + "\"}").getString("fileId");
		// Sending data for an existing fileId commits a second version of the same file.
		int revision = mergeFile("{\"fileId\":\"" + fileId + "\",\"data\":\"" + base64("version two") + "\"}").getInt("revision");

		String files = ClientRequestsTest.client.form("POST", "/servlet/ListTWFileValuesHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "version", String.valueOf(revision)).body;
		// At the newest project revision, spec.txt lists revision "2" and size 11, the byte length
		// of "version two".
		assertTrue(files.contains("directory=\"false\" id=\"" + fileId + "\" name=\"spec.txt\" parent=\"F9\" revision=\"2\" size=\"11\"/>"), files);
		String before = ClientRequestsTest.client.form("POST", "/servlet/ListTWFileValuesHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "version", String.valueOf(revision - 1)).body;
		// One project revision earlier, the listing still shows the first version: size 2, the
		// length of "v1".
		assertTrue(before.contains("name=\"spec.txt\" parent=\"F9\" revision=\"1\" size=\"2\"/>"), before);
		try (Stream<Path> stored = Files.walk(folder.resolve("data"))) {
			// The second version's content must be stored on disk under a path matching
			// Demo/files/<number>/2.
			assertTrue(stored.anyMatch(f -> f.toString().matches(".*/Demo/files/\\d+/2") && read(f).equals("version two")));
		}
		// Waits until file usage has risen by at least 2, then requires the rise to be exactly 2.
		assertEquals(usage + 2, await(ClientCommitsTest::project, p -> p.getFileDiskUsage() >= usage + 2).getFileDiskUsage());
	}

	@Test
	void folderIsNotMovedIntoItsOwnSubfolder() throws Exception {
		mergeFile("{\"fileId\":\"F20\",\"name\":\"outer\",\"directory\":true}");
		mergeFile("{\"fileId\":\"F21\",\"name\":\"inner\",\"directory\":true,\"parentId\":\"F20\"}");
		// The move would make F20 a child of its own subfolder; the preemptive 30-second limit
		// fails the test instead of letting it hang if the request never returns.
		JSONObject moved = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> mergeFile("{\"fileId\":\"F20\",\"directory\":true,\"parentId\":\"F21\"}"));
		assertEquals("The folder F20 cannot be moved into itself or its own subfolder.", moved.getString("errorMessage"));
	}

	@Test
	void watcherGetsTheCommitMail() throws Exception {
		VPServer server = AuthConfig.getServer();
		// The mail host is set to the local mail server's actual port, and saveServer persists the
		// setting before the commit.
		server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
		server.setMailServerEmail("server@example.com");
		AuthConfig.saveServer();
		// watchers are chosen in the admin's project settings; here one is stored as they store it
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		PersistentTransaction transaction = session.beginTransaction();
		TWProjectWatcher watcher = TWProjectWatcherDAO.createTWProjectWatcher();
		watcher.setUser(VPUserDAO.loadVPUserByORMID(1));
		// Interest All makes the watcher, user 1, a recipient of the change summary for any
		// commit.
		watcher.setInterest(TWProjectWatcher.All);
		// The watcher is added to the reloaded project's collection and saved in the same
		// transaction, so the server sees it on the next commit.
		project().projectWatchers.add(watcher);
		session.save(watcher);
		transaction.commit();

		// Adds the class diagram D2 with shape S4, which the summary mail must report as created.
		int revision = merge(ClientRequestsTest.twId, "overview", "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\"><Shape id=\"S2\" name=\"Invoice\"/></Diagram>"
				+ "<ClassDiagram id=\"D2\" name=\"Overview\"><Shape id=\"S4\" name=\"Customer\"/></ClassDiagram></Model>").getInt("revision");
		// Polls the received messages for the subject naming this revision; the mail is sent some
		// time after the commit, not during it.
		MimeMessage mail = await(() -> {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (m.getSubject().equals("Project \"Demo\" change summary for revision " + revision)) return m;
			}
			return null;
		}, m -> m != null);
		assertEquals("Admin", mail.getAllRecipients()[0].toString());
		// The mail body uses CRLF line ends, and they are turned into \n so the expected text can
		// use plain newlines.
		String text = GreenMailUtil.getBody(mail).replace("\r\n", "\n");
		assertTrue(text.contains("Commit comment:\noverview"), text);
		// The summary lists each diagram as tab-separated name, type and action, with its shapes
		// indented two spaces on the lines below.
		assertTrue(text.contains("Overview\tClass Diagram\tCreated\n  Customer\tShape\tCreated"), text);
	}

	@Test
	void branchAndTagFromAClientWithTheirUsage() throws Exception {
		// Type 0 creates a branch and type 1 a tag; an empty JSON object means success.
		assertEquals("{}", createBranch("{\"name\":\"b1\",\"type\":0,\"fromRevision\":2}"));
		assertEquals("{}", createBranch("{\"name\":\"t1\",\"type\":1,\"fromRevision\":1}"));
		// Reusing the tag name t1 is refused with an error object instead of the empty object.
		assertEquals("{\"error\":\"Tag \\\"t1\\\" already exist.\"}", createBranch("{\"name\":\"t1\",\"type\":1}"));

		// The first project in the tree lists b1 and then t1 as children, in the order they were
		// created.
		JSONArray tree = new JSONArray(ClientRequestsTest.task("ListProjectTree", sessionId(), null).body).getJSONObject(0).getJSONArray("children");
		assertEquals("b1 0 t1 1", tree.getJSONObject(0).getString("name") + " " + tree.getJSONObject(0).getInt("type") + " "
				+ tree.getJSONObject(1).getString("name") + " " + tree.getJSONObject(1).getInt("type"));
		for (int i = 0; i < 2; i++) {
			String id = tree.getJSONObject(i).getString("id");
			// Version 1 of each branch or tag is the copy of its source revision, so S2 exists
			// only in b1, which was copied from revision 2.
			byte[] shape = ClientRequestsTest.client.form("POST", "/servlet/GetVPDiagramShapeHandler", "sessionId", sessionId(), "projectId", id,
					"version", "1", "diagramId", "S2").bytes;
			assertEquals(i == 0, shape.length > 0, "S2 is in revision 2, the branch's source, and not in revision 1, the tag's");
			String name = tree.getJSONObject(i).getString("name");
			long bytes = 0;
			try (Stream<Path> files = Files.walk(folder.resolve("data"))) {
				// The copy's files are named after the branch or tag, here b1.v1.* or t1.v1.*.
				for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith(name + ".v1."))::iterator) {
					bytes += Files.size(file);
				}
			}
			// the revision's files and BranchManager's estimate for the one member copied
			long expected = SizeUnits.toKilobytes(bytes) + SizeUnits.toKilobytes(1024 + 512);
			// Usage is filled in after the copy, so await polls the reloaded branch until it
			// reaches the expected total.
			assertEquals(expected, await(() -> branch(id), b -> b.getProjectDiskUsage() >= expected).getProjectDiskUsage());
		}
	}

	@Test
	void refusedCommitsWriteNoRevision() throws Exception {
		// The newest revision is captured first, so the check at the end can prove that none of
		// the refused requests wrote a revision.
		String latest = ClientRequestsTest.client.form("POST", "/servlet/ExportDiagramListHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "limit", "1").body;
		assertTrue(merge(ClientRequestsTest.twId, "broken", "no model").getString("errorMessage").startsWith("Merge failed: "));
		assertEquals("The project cannot be found on the server.", merge("nothing", "x", "<Model/>").getString("errorMessage"));
		assertEquals("The file F0 does not exist.", mergeFile("{\"fileId\":\"F0\",\"delete\":true}").getString("errorMessage"));
		// A session that does not exist is answered with revision 0 and a message, not an HTTP
		// error.
		assertEquals("{\"revision\":0,\"errorMessage\":\"Not logged in.\"}", ClientRequestsTest.client.json("POST",
				"/servlet/MergeProjectHandler?sessionId=none", "{\"projectId\":\"" + ClientRequestsTest.twId + "\",\"data\":\"\"}").body.trim());
		// a client licence of an older version than the server's, and a viewer (edition 1) client
		String password = ClientRequestsTest.app.password("Admin");
		// Version 16.3 is older than the server's; the same login with version 17.0 further down
		// is accepted.
		String old = ClientRequestsTest.login("Admin", password, null, "edition", "2", "licenseType", "1", "version", "16.3",
				"licenseExpiryDate", String.valueOf(Long.MAX_VALUE)).getString("sessionId");
		String viewer = ClientRequestsTest.login("Admin", password, null, "edition", "1").getString("sessionId");
		String model = base64("<Model><Project id=\"P1\" name=\"Demo\"/></Model>");
		// Each refused session is tried against both commit handlers; the body carries a name so
		// the file handler also gets a complete request.
		for (String[] refused : new String[][] { { old, "Your license is invalid or expired." }, { viewer, "Commits are not enabled for this client." } }) {
			for (String handler : new String[] { "MergeProjectHandler", "MergeTwFileHandler" }) {
				assertEquals(refused[1], new JSONObject(ClientRequestsTest.client.json("POST", "/servlet/" + handler + "?sessionId=" + refused[0],
						"{\"projectId\":\"" + ClientRequestsTest.twId + "\",\"name\":\"n.txt\",\"data\":\"" + model + "\"}").body.trim())
						.getString("errorMessage"), handler);
			}
		}
		assertEquals(latest, ClientRequestsTest.client.form("POST", "/servlet/ExportDiagramListHandler", "sessionId", sessionId(), "projectId",
				ClientRequestsTest.twId, "limit", "1").body);
		String current = ClientRequestsTest.login("Admin", password, null, "edition", "2", "licenseType", "1", "version", "17.0",
				"licenseExpiryDate", String.valueOf(Long.MAX_VALUE)).getString("sessionId");
		// The same model from a client with a current licence does create a revision, so the
		// refusals above came from the licence and the edition, not from the request.
		assertTrue(new JSONObject(ClientRequestsTest.client.json("POST", "/servlet/MergeProjectHandler?sessionId=" + current,
				"{\"projectId\":\"" + ClientRequestsTest.twId + "\",\"data\":\"" + model + "\"}").body.trim()).getInt("revision") > 0);
	}

	static String sessionId() {
		return ClientRequestsTest.sessionId;
	}

	static JSONObject merge(String projectId, String comment, String model) throws Exception {
		return merge(projectId, comment, model.getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject merge(String projectId, String comment, byte[] file) throws Exception {
		// The model bytes travel base64-encoded in the data field, along with the project id and
		// commit comment.
		String body = new JSONObject().put("projectId", projectId).put("comment", comment).put("data", Base64.getEncoder().encodeToString(file)).toString();
		return new JSONObject(ClientRequestsTest.client.json("POST", "/servlet/MergeProjectHandler?sessionId=" + sessionId(), body).body.trim());
	}

	static JSONObject mergeFile(String request) throws Exception {
		String body = new JSONObject(request).put("projectId", ClientRequestsTest.twId).toString();
		// The request's own fields are kept and the shared project id is added, so callers pass
		// only the file fields.
		return new JSONObject(ClientRequestsTest.client.json("POST", "/servlet/MergeTwFileHandler?sessionId=" + sessionId(), body).body);
	}

	static String createBranch(String request) throws Exception {
		return ClientRequestsTest.task("CreateBranchHandler", sessionId(), new JSONObject(request).put("projectId", ClientRequestsTest.twId).toString()).body;
	}

	static String ids(JSONObject log, String list) {
		StringBuilder ids = new StringBuilder();
		JSONArray entries = log.getJSONArray(list);
		for (int i = 0; i < entries.length(); i++) {
			// The ids are joined by single spaces in list order; an empty list gives "".
			ids.append(i == 0 ? "" : " ").append(entries.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Any read failure becomes null, so the method can be called from a stream lambda, where a
	 * checked IOException cannot be thrown.
	 */
	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return null;
		}
	}

	static TWProject project() throws Exception {
		// Clearing the session makes the DAO load the row from the database again, instead of
		// returning a cached entity that lacks usage changes written in the background.
		VPServerDesignPersistentManager.instance().getSession().clear();
		return TWProjectDAO.loadByTwId(ClientRequestsTest.twId);
	}

	static TWBranch branch(String twId) throws Exception {
		// Clears the session for the same reason as project, so each poll sees the branch's
		// current usage.
		VPServerDesignPersistentManager.instance().getSession().clear();
		return TWBranchDAO.loadByTwId(twId);
	}

	/** The project once no usage update of its revisions is pending. */
	static TWProject settled() throws Exception {
		return await(ClientCommitsTest::project, p -> p.getDiskUsageOutDatedSinceRevision() == null);
	}

	/**
	 * Calls value once, then up to 120 more times 250 ms apart, about 30 seconds in all, until
	 * done holds; the last value is returned even if done never held, so the caller's assertion
	 * reports it.
	 */
	static <T> T await(Callable<T> value, Predicate<T> done) throws Exception {
		T last = value.call();
		for (int i = 0; i < 120 && !done.test(last); i++) {
			Thread.sleep(250);
			last = value.call();
		}
		return last;
	}
}
