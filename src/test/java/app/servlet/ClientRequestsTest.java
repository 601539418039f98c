/*
 * Starts one server in a temporary folder, imports a zipped two-revision project with process
 * action results through the admin upload, and signs a desktop client in. The resulting app,
 * client, session and project id are static and are shared by these tests and by
 * ClientCommitsTest, which calls start and stop itself. The tests post to /servlet/<Name>
 * endpoints for sign-in, the project tree, revisions, diagram shapes, file listings, topics,
 * activities and process actions. Where data normally arrives through another protocol, such as
 * topics or file revisions, the tests write the rows directly with the DAOs inside one transaction
 * before querying. login builds the LoginHandler form, task posts a JSON value with the session in
 * the query string, and zip packs alternating name and content pairs.
 */
package app.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.vp.vpserver.server.model.*;

import app.install.TeamworkServerSetup;
import app.project.WebApp;
import app.user.DiagramLookup;

/** The desktop client's requests through /servlet/<Name>, on a project imported with its revisions. */
class ClientRequestsTest {

	/**
	 * Set by JUnit when this class runs, or by ClientCommitsTest before it calls start.
	 */
	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client client;
	static String sessionId;
	static String twId;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		WebApp.Client admin = app.login("Admin", app.password("Admin"));
		// The upload carries revision.xml naming two revisions by alice, one .vpp model per
		// revision, and processActionResult.json with one entry for each revision; the trimmed
		// answer body is passed on to the processing step.
		String upload = admin.multipart("POST", "/UploadServlet", Map.of(), "file", "demo.zip", zip("revision.xml",
				"<Revisions name=\"Demo\" copyFromRevision=\"0\"><Revision revision=\"1\" user=\"alice\" datetime=\"1700000000000\" comment=\"first\"/>"
						+ "<Revision revision=\"2\" user=\"alice\" datetime=\"1700000100000\" comment=\"second\"/></Revisions>",
				"info.prop", "demo.zip\n", "Demo.v1.vpp", "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\"/></Model>",
				"Demo.v2.vpp", "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\"><Shape id=\"S2\" name=\"Invoice\"/></Diagram></Model>",
				"processActionResult.json", "[{\"revision\":1,\"processId\":\"p1\",\"actionId\":\"a1\",\"type\":\"publish\",\"name\":\"Main.pdf\"},"
						+ "{\"revision\":2,\"processId\":\"p2\",\"actionId\":\"a2\",\"type\":\"export\",\"name\":\"Main.png\"}]")).body.trim();
		assertEquals(200, admin.json("POST", "/rest/admin/projects/import-with-revisions/process-upload", upload).status);
		// The body maps the revisions' user alice to 1; the answer holds the twId of the imported
		// project.
		WebApp.Answer imported = admin.json("POST", "/rest/admin/projects/import-with-revisions", "{\"alice\":1}");
		twId = new JSONObject(imported.body).getString("twId");
		// A separate client from the admin web session, used for the desktop /servlet requests.
		client = app.client();
		sessionId = login("Admin", app.password("Admin"), null).getString("sessionId");
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void clientSignsInAndOut() throws Exception {
		assertEquals("Invalid user name or password.", login("Admin", "wrong", null).getString("errorMessage"));
		String id = login("Admin", app.password("Admin"), null).getString("sessionId");
		assertEquals(200, task("ListProjectTree", id, null).status);
		// The first logout answers "true", after which the session is rejected with 401, and a
		// second logout of the same session answers "false".
		assertEquals("true", client.form("POST", "/servlet/LogoutHandler", "sessionId", id).body.trim());
		assertEquals(401, task("ListProjectTree", id, null).status);
		assertEquals("false", client.form("POST", "/servlet/LogoutHandler", "sessionId", id).body.trim());
	}

	@Test
	void directoryUserSignsInThroughLdap() throws Exception {
		// An in-memory directory whose bind account is cn=admin, holding one user, dora, under
		// dc=example,dc=com.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=dora,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dora", "cn: Dora", "sn: D",
				"mail: dora@example.com", "userPassword: dora-pass");
		ldap.startListening();
		// The module's LDAP settings are server-wide, so the finally block turns LDAP off again
		// and keeps other tests on local passwords.
		TWModule module = TeamworkServerSetup.getModule();
		try {
			module.setLdapAuthentication(true);
			module.setLdapHost("127.0.0.1");
			module.setLdapPort(ldap.getListenPort());
			module.setLdapBindDN("cn=admin");
			module.setLdapBindPassword("secret");
			module.setLdapUsersParentEntry("dc=example,dc=com");
			TeamworkServerSetup.saveModule();
			// Users are synced from the directory before sign-in, with the mail address as user
			// name and dora as the account name.
			DiagramLookup.getInstance().syncUsers("default", "ldap");
			assertTrue(login("dora@example.com", "dora-pass", "dora").getBoolean("success"));
			assertEquals("Invalid user name or password.", login("dora@example.com", "wrong", "dora").getString("errorMessage"));
		} finally {
			module.setLdapAuthentication(false);
			TeamworkServerSetup.saveModule();
			ldap.shutDown(true);
		}
	}

	@Test
	void projectTreeAndUsers() throws Exception {
		JSONObject project = new JSONArray(task("ListProjectTree", sessionId, null).body).getJSONObject(0);
		assertEquals(twId, project.getString("id"));
		assertEquals("Demo", project.getString("name"));
		// The value is a JSON string holding the project id.
		JSONArray users = new JSONArray(task("ListProjectUsers", sessionId, "\"" + twId + "\"").body);
		assertEquals("Admin", users.getJSONObject(0).getString("email"));
		assertTrue(users.getJSONObject(0).getBoolean("projectMember"));
		assertFalse(users.getJSONObject(1).getBoolean("projectMember"));
	}

	@Test
	void activitiesUploadedByTheAdministrator() throws Exception {
		WebApp.Client admin = app.login("Admin", app.password("Admin"));
		// The activity is nested: info.xml is zipped into a.dat, which is zipped again into the
		// uploaded a.zip.
		byte[] activity = zip("info.xml", "<Activity activityId=\"act-1\" name=\"Flow\" author=\"Team\" vpVersion=\"16.3\" lastUpdatedAt=\"1700000000000\"/>");
		String upload = admin.multipart("POST", "/UploadServlet", Map.of(), "file", "a.zip", zip("a.dat", activity)).body.trim();
		assertEquals(204, admin.json("POST", "/rest/admin/jit/activity?type=0", upload).status);
		JSONObject listed = new JSONArray(task("ListActivitiesLoader", sessionId, null).body).getJSONObject(0);
		assertEquals("act-1", listed.getString("id"));
		assertEquals(1700000000000L, listed.getLong("lastUpdatedAt"));
	}

	@Test
	void topicsOfADiagramFromAFormEncodedBody() throws Exception {
		// topics come from the comment protocol; here they are stored as it stores them
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		PersistentTransaction transaction = session.beginTransaction();
		VPUser author = VPUserDAO.loadVPUserByORMID(1);
		TWPublisherTopic topic = new TWPublisherTopic();
		topic.setProjectId(twId);
		topic.setDiagramId("D1");
		topic.setModelId("S2");
		topic.setTitle("Why?");
		topic.setCreateDate(new Timestamp(1000));
		topic.setAuthor(author);
		topic.setOrgId(1);
		session.save(topic);
		int mark = 0;
		// The contents get mark indexes 0, 1 and 2 in array order, and only "reply" is flagged as
		// a reply.
		for (String text : new String[] { "reply", "one", "two" }) {
			TWPublisherTopicContent content = new TWPublisherTopicContent();
			content.setContent(text);
			content.setIsReply(text.equals("reply"));
			content.setMarkIndex(mark++);
			content.setPostDate(new Timestamp(2000));
			content.setAuthor(author);
			content.setOrgId(1);
			content.setReplyToTopic(topic);
			session.save(content);
		}
		transaction.commit();

		// a client that posts its value with the default form content type
		WebApp.Answer answer = client.send("POST", "/servlet/ListTopicsLoader?sessionId=" + sessionId,
				("[\"" + twId + "\",\"D1\"]").getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		JSONObject listed = new JSONArray(answer.body).getJSONObject(0);
		assertEquals("Why?", listed.getString("title"));
		JSONArray contents = listed.getJSONArray("contents");
		assertEquals(2, contents.length());
		// The two non-reply contents come back merged into one, each line prefixed by its mark
		// index: "1: one" and "2: two"; the reply follows as its own entry.
		assertEquals("1: one\n2: two\n", contents.getJSONObject(0).getString("content"));
		assertEquals("reply", contents.getJSONObject(1).getString("content"));
	}

	@Test
	void revisionsOfTheImportedProject() throws Exception {
		String all = client.form("POST", "/servlet/ExportDiagramListHandler", "sessionId", sessionId, "projectId", twId).body;
		// All revisions are listed newest first when no limit is given.
		assertTrue(all.matches("<Revisions><Revision comment=\"second\" revision=\"2\".*<Revision comment=\"first\" revision=\"1\".*"), all);
		String latest = client.form("POST", "/servlet/ExportDiagramListHandler", "sessionId", sessionId, "projectId", twId, "limit", "1").body;
		assertFalse(latest.contains("revision=\"1\""), latest);
	}

	@Test
	void diagramShapeOfARevision() throws Exception {
		byte[] answer = client.form("POST", "/servlet/GetVPDiagramShapeHandler", "sessionId", sessionId, "projectId", twId, "version", "2",
				"diagramId", "S2").bytes;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
		// The answer is a UTF string "Data_File", an int that is read and ignored, and then a zip
		// stream whose first entry is the shape's XML.
		assertEquals("Data_File", in.readUTF());
		in.readInt();
		ZipInputStream zip = new ZipInputStream(in);
		assertEquals("S2.xml", zip.getNextEntry().getName());
		assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("name=\"Invoice\""));
		// S2 does not exist in revision 1, so the answer body is empty.
		assertEquals(0, client.form("POST", "/servlet/GetVPDiagramShapeHandler", "sessionId", sessionId, "projectId", twId, "version", "1",
				"diagramId", "S2").bytes.length);
	}

	@Test
	void fileValuesOfARevision() throws Exception {
		// teamwork files come with commits; here they are recorded as a commit records them
		PersistentTransaction transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		TWProject project = TWProjectDAO.loadByTwId(twId);
		// f1 is a folder holding f2, and f3 sits at the root; all three are created in revision 1
		// with checksum sum1 and size 10 for the files.
		TWFileInfo folder = file(project, "f1", true, null, 1, "C");
		TWFileInfo doc = file(project, "f2", false, folder, 1, "C");
		TWFileInfo gone = file(project, "f3", false, null, 1, "C");
		// In revision 2, f2 is modified to sum2 and size 20, and f3 is deleted, so it must vanish
		// from the revision 2 listing.
		revision(doc, 2, "M", "sum2", 20);
		revision(gone, 2, "D", null, 0);
		transaction.commit();

		String first = client.form("POST", "/servlet/ListTWFileValuesHandler", "sessionId", sessionId, "projectId", twId, "version", "1").body;
		assertTrue(first.contains("<File checksum=\"sum1\" directory=\"false\" id=\"f2\" name=\"f2.txt\" parent=\"f1\" revision=\"1\" size=\"10\"/>"), first);
		assertTrue(first.contains("id=\"f3\""), first);
		String second = client.form("POST", "/servlet/ListTWFileValuesHandler", "sessionId", sessionId, "projectId", twId, "version", "2").body;
		assertTrue(second.contains("<File checksum=\"sum2\" directory=\"false\" id=\"f2\" name=\"f2.txt\" parent=\"f1\" revision=\"2\" size=\"20\"/>"), second);
		assertTrue(second.contains("id=\"f1\"") && !second.contains("id=\"f3\""), second);
		String missing = client.form("POST", "/servlet/ListTWFileValuesHandler", "sessionId", sessionId, "projectId", twId, "version", "9").body;
		// An unknown revision is answered with a message element rather than an empty list.
		assertEquals("<FileListResult message=\"Revision 9 of the project does not exist.\"/>", missing);
	}

	@Test
	void processActionListsReturnTheImportedEntries() throws Exception {
		// With only a project id, both imported process action entries are returned.
		JSONArray all = new JSONArray(task("GetFileListLoader", sessionId, "\"" + twId + "\"").body);
		assertEquals(2, all.length());
		JSONObject first = all.getJSONObject(0);
		assertEquals("1 p1 a1 publish Main.pdf", first.getInt("revision") + " " + first.getString("processId") + " "
				+ first.getString("actionId") + " " + first.getString("type") + " " + first.getString("name"));
		// Filtering by process p2 leaves only its entry, Main.png.
		JSONArray diagram = new JSONArray(task("ListDiagramFilesLoader", sessionId, "[\"" + twId + "\",\"p2\"]").body);
		assertEquals(1, diagram.length());
		assertEquals("Main.png", diagram.getJSONObject(0).getString("name"));
		assertEquals(1, new JSONArray(task("ListFilesByVersionLoader", sessionId, "[\"" + twId + "\",\"p2\",\"1\"]").body).length());
		assertEquals(0, new JSONArray(task("ListFilesByVersionLoader", sessionId, "[\"" + twId + "\",\"p2\",\"2\"]").body).length());
	}

	@Test
	void onlyConcreteHandlersAreReachedByName() throws Exception {
		// Unknown names, names of non-concrete handler classes, the empty name and a fully
		// qualified class name must all give 404.
		for (String name : new String[] { "NoSuchHandler", "BaseHandler", "TaskHandler", "ResponseWriter", "", "app.handler.LoginHandler" }) {
			assertEquals(404, client.form("POST", "/servlet/" + name, "sessionId", sessionId).status, name);
		}
	}

	/** A desktop login; the client's edition and licence parameters, if any, follow as name and value pairs. */
	static JSONObject login(String user, String password, String ldapAccount, String... clientLicence) throws Exception {
		String encoded = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		// The password field holds "-" while the real password goes base64-encoded in password2;
		// an absent LDAP account is sent as an empty value, and the licence pairs are appended at
		// the end.
		String[] form = Stream.concat(Stream.of("userName", user, "password", "-", "password2", encoded, "LDAPSAMAccountName",
				ldapAccount == null ? "" : ldapAccount, "clientType", "swing", "methodVersion", "20200101"), Stream.of(clientLicence)).toArray(String[]::new);
		return new JSONObject(client.form("POST", "/servlet/LoginHandler", form).body);
	}

	/** A task handler's request: the value as the JSON body, the session in the address. */
	static WebApp.Answer task(String name, String session, String json) throws Exception {
		// json may be null for tasks that take no value, as in ListProjectTree.
		return client.json("POST", "/servlet/" + name + "?sessionId=" + session, json);
	}

	static TWFileInfo file(TWProject project, String id, boolean directory, TWFileInfo parent, int revision, String action) throws Exception {
		TWFileInfo info = TWFileInfoDAO.createTWFileInfo();
		info.setTwId(id);
		// Files get the name id + ".txt" and folders the bare id; each record's first revision is
		// created right after the save.
		info.setCurrentName(id + (directory ? "" : ".txt"));
		info.setDirectory(directory);
		info.setCurrentParent(parent);
		info.settWProject(project);
		info.setPathInServer(id);
		TWFileInfoDAO.save(info);
		// Folders record no checksum and size 0; files record sum1 and size 10.
		revision(info, revision, action, directory ? null : "sum1", directory ? 0 : 10);
		return info;
	}

	static void revision(TWFileInfo info, int projectRevision, String action, String checksum, long size) throws Exception {
		// Looks up the imported TWProjectRevision of the same project with this number, so the
		// file revision is linked to a revision that exists.
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWProjectId.eq(info.gettWProject().getId());
		criteria.Revision.eq(projectRevision);
		TWFileRevision revision = TWFileRevisionDAO.createTWFileRevision();
		revision.settWFileInfo(info);
		revision.settWProjectRevision(criteria.uniqueTWProjectRevision());
		revision.setRevision(projectRevision);
		revision.setAction(action);
		revision.setChecksum(checksum);
		revision.setSize(size);
		TWFileRevisionDAO.save(revision);
	}

	/**
	 * Entries alternate name and content; a byte[] content is written as is and any other is cast
	 * to String and written as UTF-8, so an odd count throws when the missing content is read.
	 */
	static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
			}
		}
		// The bytes are taken only after try-with-resources has closed the ZipOutputStream, which
		// writes the archive's central directory.
		return bytes.toByteArray();
	}
}
