/*
 * Starts an in-memory LDAP directory seeded from an LDIF file, plus a web app with an admin client
 * signed in once; all tests share them through static fields. Each test posts LDAP settings
 * through the admin REST endpoint, which starts a background sync. It then polls sign-in until a
 * directory user can log in with the directory password. The second test edits the directory
 * between two saves to show that a later save syncs again: an added entry becomes a user, and an
 * entry whose employeeType turns false can no longer sign in.
 */
package app.session;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import app.project.WebApp;

/** LDAP settings saved by an admin: directory users sign in with the directory password; a requested sync creates and updates them. */
class DirectorySignInTest {

	@TempDir
	static Path folder;
	static InMemoryDirectoryServer directory;
	static WebApp app;
	static WebApp.Client admin;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		// This bind DN and password must match the ldapBindDN and ldapBindPassword that
		// saveSettings posts, or the app's sync cannot bind to the directory.
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=test", "secret");
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "src/test/resources/ldap/people.ldif");
		directory.startListening();
		app = WebApp.start(folder);
		admin = app.login("Admin", app.password("Admin"));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
		directory.shutDown(true);
	}

	@Test
	void savedSettingsLetADirectoryUserSignInWithTheDirectoryPassword() throws Exception {
		WebApp.Answer saved = saveSettings();
		assertEquals(200, saved.status, saved.body);
		assertTrue(saved.body.contains("\"id\":"), saved.body);
		assertTrue(eventually("ann@example.test", "ann-directory-pw"), "the synced user signs in");
		assertFalse(signsIn("ann@example.test", "wrong"));
	}

	@Test
	void requestedSyncCreatesAndUpdatesUsers() throws Exception {
		saveSettings();
		assertTrue(eventually("bob@example.test", "bob-directory-pw"));
		// employeeType is the attribute named by ldapActive in saveSettings, so setting it to
		// false marks this entry inactive for the next sync.
		directory.modify("dn: uid=bob,ou=people,dc=example,dc=test", "changetype: modify", "replace: employeeType", "employeeType: false");
		directory.add("dn: uid=cai,ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "objectClass: organizationalPerson",
				"objectClass: person", "uid: cai", "cn: Cai", "sn: Chen", "mail: cai@example.test", "employeeType: true", "userPassword: cai-pw");
		saveSettings();
		assertTrue(eventually("cai@example.test", "cai-pw"), "created by the sync");
		assertFalse(signsIn("bob@example.test", "bob-directory-pw"), "made inactive by the sync");
	}

	static WebApp.Answer saveSettings() throws Exception {
		return admin.json("POST", "/rest/admin/ldap", "{\"ldapHost\":\"127.0.0.1\",\"ldapPort\":" + directory.getListenPort()
				+ ",\"ldapBindDN\":\"cn=admin,dc=example,dc=test\",\"ldapBindPassword\":\"secret\","
				+ "\"ldapUsersParentEntry\":\"ou=people,dc=example,dc=test\",\"ldapActive\":\"employeeType\"}");
	}

	/** Whether the user signs in within 30 s (the sync runs in the background). */
	static boolean eventually(String email, String password) throws Exception {
		// Sixty tries, 500 ms apart, give about 30 s before the loop gives up and returns false.
		for (int i = 0; i < 60; i++) {
			if (signsIn(email, password)) return true;
			Thread.sleep(500);
		}
		return false;
	}

	static boolean signsIn(String email, String password) throws Exception {
		try {
			app.login(email, password);
			return true;
		} catch (IllegalStateException refused) {
			return false;
		}
	}
}
