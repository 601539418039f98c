/*
 * Drives the install controller's GWT RPC service by hand-building wire payloads and posting them
 * to a web app started once for the class, as the wizard's module would. token asks the XSRF token
 * service for the session's token, install encodes the call with that token, and rpc frames both
 * calls into one payload format. One test builds an old install folder on disk, imports it as the
 * admin and checks the members, groups, projects, branches and files that come out. The other
 * checks that a stranger or a bad token gets a serialized exception back, and checks one
 * host-rewriting helper.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install controller's GWT RPC service, called as the wizard's module calls it (protocol 7). */
class InstallControllerTest {

	/**
	 * Type name for the install context argument, written as string table entry 8 of an install
	 * call.
	 */
	static final String CONTEXT = "com.vp.vpserver.client.model.install.InstallContext/4074603389";
	/**
	 * Type name for each user in the context's list, written as string table entry 12.
	 */
	static final String USER = "com.vp.vpserver.client.model.install.TeamworkExistingUser/560150291";

	/**
	 * Shared by both tests: the web app and the old install folder both live under this one
	 * temporary directory.
	 */
	@TempDir
	static Path folder;
	static WebApp app;

	@BeforeAll
	static void start() throws Exception {
		// Started once, before any test, so both tests run against the same server and its stored
		// state.
		app = WebApp.start(folder);
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void oldInstallImportsThroughTheService() throws Exception {
		Path old = folder.resolve("old");
		// Backslashes become slashes because a properties file reads a backslash as an escape,
		// which would corrupt a Windows path.
		write(old.resolve("WEB-INF/VPTeamwork.properties"), "repository=" + old.resolve("repository").toString().replace('\\', '/'));
		write(old.resolve("WEB-INF/teamwork.zvpl"), "archive");
		write(old.resolve("repository/Billing/202001/Billing.v1.vpp"), "model");
		write(old.resolve("repository/Billing_release/info.xml"), "<ProjectInfo projectId='p1b' branchType='1' copyFromPath='Billing'"
				+ " copyFromRevision='1' dateTime='1600000000000' deleted='false' purgeRepositoryCount='0' version='1'/>");
		write(old.resolve("repository/config/serverConfig.xml"), "<ServerConfig><LdapInfo id='1' adminUser='cn=admin'"
				+ " userParentEntry='ou=people'><LdapRepository host='127.0.0.1' port='389'/></LdapInfo></ServerConfig>");
		write(old.resolve("repository/config/teamworkServer.xml"), "<TeamworkServer><UserRepository>"
				+ "<User id='u1' userName='alice' active='true' passwordUTF8='secret'><UserRights/></User>"
				+ "<User id='u2' userName='bob' active='true' AuthenticationMethodType='1' ldapSetting='1'><UserRights/></User>"
				+ "<UserGroup id='g1' name='Designers'><User id='u1'/><User id='u2'/></UserGroup></UserRepository>"
				+ "<ProjectRepository><Project id='p1' name='Billing' dateTime='1600000000000' projectDir='Billing' purgeRepositoryCount='0' version='1'>"
				+ "<ProjectUsers><ProjectUser userId='u1' latestCheckoutVersion='1'><UserRights/></ProjectUser></ProjectUsers>"
				+ "<ProjectUserGroups><ProjectUserGroup UserGroupId='g1'><UserRights/></ProjectUserGroup></ProjectUserGroups>"
				+ "<Branches><Branch branchName='release' projectDir='Billing_release'/></Branches></Project></ProjectRepository></TeamworkServer>");
		// The target repository of the import is the one the running server already uses, so the
		// copied files can be checked there afterwards.
		String repository = InstanceConfig.getCurrentOrganization().getRepositoryFolder();

		WebApp.Client admin = app.login("Admin", app.password("Admin"));
		// Two users are passed as email, name pairs; install puts them in the context's user list,
		// 2 entries.
		String answer = install(admin, token(admin), old.toString(), repository, "alice@example.com", "alice", "bob@example.com", "bob");
		assertEquals("//OK[[],2,7]", answer);

		// the LDAP setting puts the module on LDAP sign-in: the lists show its users and groups
		assertTrue(admin.get("/rest/admin/members").body.contains("\"email\":\"bob@example.com\""));
		assertTrue(admin.get("/rest/admin/groups/g1").body.contains("\"name\":\"Designers\""));
		String projects = admin.get("/rest/admin/projects").body;
		assertTrue(projects.contains("\"name\":\"Billing\"") && projects.contains("\"members\":2") && projects.contains("\"revisions\":1"), projects);
		// The greedy leading .* makes the last projectId in the body the match; with no match,
		// replaceAll returns the whole body unchanged.
		String projectId = projects.replaceAll(".*\"projectId\":(\\d+).*", "$1");
		assertTrue(admin.get("/rest/admin/projects/" + projectId + "/branches").body.contains("\"name\":\"release\""));
		// The model file is copied under its relative path, the config folder is not copied, and
		// the licence archive lands in the web app's own WEB-INF.
		assertTrue(Files.exists(Path.of(repository, "Billing/202001/Billing.v1.vpp")));
		assertFalse(Files.exists(Path.of(repository, "config")));
		assertTrue(Files.exists(app.root.toPath().resolve("WEB-INF/teamwork.zvpl")));
	}

	@Test
	void serviceRefusesAStrangerAndAMissingToken() throws Exception {
		WebApp.Client stranger = app.client();
		stranger.get("/login.jsp");
		// Null folder and repository still put the string "null" into the table, but the body
		// refers to them as index 0, meaning null.
		String answer = install(stranger, token(stranger), null, null);
		assertTrue(answer.startsWith("//EX") && answer.contains("AuthorizationException") && answer.contains("Not logged in"), answer);

		WebApp.Client admin = app.login("Admin", app.password("Admin"));
		// A logged-in admin with a made-up token is refused with an RPC token exception instead of
		// an authorization one.
		answer = install(admin, "0", null, null);
		assertTrue(answer.contains("RpcTokenException"), answer);

		// Per this assertion, the path segment after the host replaces the leading host label and
		// drops out of the path.
		assertEquals("https://team.modelhub.example/rest", VpositoryHostRewritingRpcServlet.rewriteVpositoryHost("https://www.modelhub.example/team/rest"));
	}

	/** The XSRF token of the client's session, from the token service. */
	static String token(WebApp.Client client) throws Exception {
		// Flags 0 carry no RPC token: body 3, 4, 0 names the service (entry 3), the method (entry
		// 4) and zero parameters.
		String answer = rpc(client, "/install/xsrf", 0, new String[] { "com.google.gwt.user.client.rpc.XsrfTokenService", "getNewXsrfToken" }, 3, 4, 0);
		// Takes the quoted 32-digit uppercase hex token from the answer; without a match the whole
		// answer comes back unchanged.
		return answer.replaceAll(".*\"([0-9A-F]{32})\".*", "$1");
	}

	/** install(oldFolder, context): the context's repository folder and users as email, name pairs. */
	static String install(WebApp.Client client, String token, String oldFolder, String repository, String... users) throws Exception {
		// After the two framing entries these are string table entries 3 to 12; user strings
		// follow from entry 13.
		List<String> strings = new ArrayList<>(List.of("com.google.gwt.user.client.rpc.XsrfToken/4254043109", token,
				"com.vp.vpserver.client.rpc.install.InstallController", "install", "java.lang.String/2004016611", CONTEXT,
				String.valueOf(oldFolder), String.valueOf(repository), "java.util.ArrayList/4159755760", USER));
		strings.addAll(List.of(users));
		// Token object (type 3, value 4), service 5, method 6, two parameters of types 7 and 8,
		// then the folder (9 or 0 for null), the context object (8), its repository (10 or 0), and
		// an ArrayList (11) of users.length / 2 entries.
		List<Integer> body = new ArrayList<>(List.of(3, 4, 5, 6, 2, 7, 8, oldFolder == null ? 0 : 9, 8, repository == null ? 0 : 10, 11, users.length / 2));
		for (int i = 0; i < users.length; i += 2) {
			// a TeamworkExistingUser: email, password (none), username
			body.addAll(List.of(12, 13 + i, 0, 14 + i));
		}
		// Flags 2 mark that an RPC token object comes before the service name.
		return rpc(client, "/install/controller", 2, strings.toArray(new String[0]), body.stream().mapToInt(Integer::intValue).toArray());
	}

	/** A call: module base and strong name, then the strings, then the body as indexes and numbers. */
	static String rpc(WebApp.Client client, String path, int flags, String[] strings, int... body) throws Exception {
		// The count is strings.length + 2 because the module base and the strong name take entries
		// 1 and 2, and the "1|2|" below points to them.
		StringBuilder payload = new StringBuilder("7|" + flags + "|" + (strings.length + 2) + "|" + app.base + "/install/|InstallController|");
		for (String s : strings) payload.append(s).append('|');
		payload.append("1|2|");
		for (int i : body) payload.append(i).append('|');
		// The same strong name as in the payload; a GWT RPC servlet expects this header on each
		// call.
		client.headers.put("X-GWT-Permutation", "InstallController");
		return client.send("POST", path, payload.toString().getBytes(StandardCharsets.UTF_8), "text/x-gwt-rpc; charset=utf-8").body;
	}

	/**
	 * Creates missing parent folders first, so any nested path in the old install can be written
	 * in one call.
	 */
	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
