/*
 * Tests backup and restore end to end against a live MariaDB server. The test recreates its two
 * databases, starts the embedded web application on them, imports one project and stores one form
 * submission. It then posts the backup service and checks the dump and the files it leaves. Next
 * it deletes the project rows, the project files and the content store, posts the restore service,
 * and checks that the rows, the project file and the submission come back. The helpers read one
 * SQL value, count files by name under a folder, and build an in-memory zip from name and content
 * pairs.
 */
package app.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.WebApp;
import app.session.ContentRepository;
import lib.io.FileUtil;

/**
 * A backup of the organization (its rows, projects and content repository) and its restore on MariaDB (the server as .ci/run starts it, with
 * the user vpserver/vpserver, who may make databases named vpserver...).
 */
class OrganizationBackupTest {

	/**
	 * The workflow engine gets a second database named with the suffix _workflow, and both are
	 * dropped and remade at the start of each run.
	 */
	static final String DATABASE = "vpserver_backup_test";

	@TempDir
	static Path folder;

	@Test
	void restoreBringsBackTheRowsAndProjectFilesOfTheBackup() throws Exception {
		// This connection names no database, so it can drop and create them; it is closed before
		// the application starts on them.
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "vpserver", "vpserver"); Statement sql = db.createStatement()) {
			for (String name : new String[] { DATABASE, DATABASE + "_workflow" }) {
				sql.execute("DROP DATABASE IF EXISTS " + name);
				sql.execute("CREATE DATABASE " + name);
			}
		}
		// The second connection opens the test database directly, so the test can check the rows
		// the services write and delete some of them.
		try (WebApp app = WebApp.start(folder, "database=2", "host=127.0.0.1", "port=3306", "databaseName=" + DATABASE,
				"workflow_databaseName=" + DATABASE + "_workflow", "user=vpserver", "password=vpserver");
				Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DATABASE, "vpserver", "vpserver");
				Statement sql = db.createStatement()) {
			WebApp.Client admin = app.login("Admin", app.password("Admin"));
			// The zip holds info.prop naming the archive, a revision.xml listing one revision, and
			// the project file of that revision; the trimmed answer body is passed on as the
			// upload's token.
			String upload = admin.multipart("POST", "/UploadServlet", Map.of(), "file", "demo.zip", zip("info.prop", "demo.zip\n", "revision.xml",
					"<Revisions name=\"Demo\" copyFromRevision=\"0\"><Revision revision=\"1\" user=\"alice\" datetime=\"1700000000000\"/></Revisions>",
					"Demo.v1.vpp", "<Model><Project id=\"P1\" name=\"Demo\"/></Model>")).body.trim();
			assertEquals(200, admin.json("POST", "/rest/admin/projects/import-with-revisions/process-upload", upload).status);
			assertEquals(200, admin.json("POST", "/rest/admin/projects/import-with-revisions", "{\"alice\":1}").status);

			// a form submission kept by the content repository
			String submission = new JSONObject(admin.json("POST", "/content-repository/form/submit", "{\"collectorId\":\"c1\",\"answer\":\"yes\"}").body).getString("_id");
			// The content repository folder of organization 1, kept so it can be deleted and then
			// checked again after the restore.
			File store = ContentRepository.store(1);

			// the embedded organization's domain: the host of the server's address
			String domain = value(sql, "SELECT Domain FROM VPOrganization WHERE Id = 1");
			assertEquals(200, OrganizationServicesTest.send(app, "OrganizationBackupService", "<OrganizationBackup domain=\"" + domain + "\"/>").status);
			File backup = new File(app.root, "WEB-INF/instance/organization/" + domain);
			String dump = Files.readString(new File(backup, "database.sql").toPath());
			assertTrue(dump.contains("INSERT INTO `TWProject`") && dump.contains("INSERT INTO `TWProjectRevision`") && dump.contains("INSERT INTO `VPOrganization`"), dump);
			// find searches the whole tree, so 1 means exactly one copy of the project file in the
			// export.
			assertEquals(1, find(new File(backup, "Projects_for_export/Demo"), "Demo.v1.vpp"));
			assertEquals(1, find(new File(backup, "ContentRepository"), submission + ".json"));

			// the project is lost after the backup
			sql.execute("DELETE FROM VPUser_TWProject");
			// Memberships and revisions are deleted before the projects they refer to.
			sql.execute("DELETE FROM TWProjectRevision");
			sql.execute("DELETE FROM TWProject");
			FileUtil.deleteTree(folder.resolve("data/repository/Projects").toFile());
			FileUtil.deleteTree(store);

			assertEquals(200, OrganizationServicesTest.send(app, "RestoreOrganizationService",
					"<RestoreOrganization domain=\"" + domain + "\" oldDomain=\"" + domain + "\" name=\"Local Repository\" orgId=\"1\"/>").status);
			// ProjectDir is relative to the organization's repository folder, which is how the
			// file check below joins them.
			assertEquals("Projects/Demo", value(sql, "SELECT ProjectDir FROM TWProject WHERE Name = 'Demo'"));
			assertEquals("1", value(sql, "SELECT COUNT(*) FROM TWProjectRevision"));
			assertEquals(1, find(new File(value(sql, "SELECT RepositoryFolder FROM VPOrganization WHERE Id = 1"), "Projects/Demo"), "Demo.v1.vpp"));
			assertEquals(1, find(store, submission + ".json"));
			// the restore drops the admins, with their project memberships
			WebApp.Answer projects = admin.get("/rest/admin/projects");
			assertEquals(200, projects.status, projects.body);
			// Demo is the only project, so the first entry of the list is it.
			assertEquals(0, new JSONArray(projects.body).getJSONObject(0).getInt("members"));
		}
	}

	static String value(Statement sql, String query) throws Exception {
		try (ResultSet rs = sql.executeQuery(query)) {
			// A query that returns no row fails here with the query as the message, instead of
			// reading an empty result.
			assertTrue(rs.next(), query);
			return rs.getString(1);
		}
	}

	/** How many files of that name the folder holds. */
	static long find(File folder, String name) throws Exception {
		// Files.walk keeps directories open until its stream closes, hence the try-with-resources;
		// the start folder itself counts if its name matches.
		try (var files = Files.walk(folder.toPath())) {
			return files.filter(f -> f.getFileName().toString().equals(name)).count();
		}
	}

	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entries alternate a name and its content, so an odd number of arguments ends in an
			// ArrayIndexOutOfBoundsException on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The bytes are read only after the try, because closing the stream writes the zip's
		// central directory.
		return bytes.toByteArray();
	}
}
