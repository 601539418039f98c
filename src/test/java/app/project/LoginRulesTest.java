/*
 * Checks the rules behind a login on a server started through LoginJobsTest, whose static folder
 * and filter it points at its own first. Each login goes through the filter to the login servlet
 * and must agree with whether the session is then logged in. One pair of tests changes the admin
 * password through a profile update and then puts it back, because the other tests rely on the
 * stored password. The licence test creates a member, logs in under the trial, then rechecks the
 * licence against an empty folder and expects a refusal. It finally points the licence manager
 * back at WEB-INF.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.jsp.CSRFTokenManager;
import com.vp.vpserver.server.model.VPServerDesignFilter;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserInfoDAO;

import app.command.UserManager;
import app.license.LicenseManager;
import core.util.FileHasher;

/** The rules a login rests on: the password a profile update sets, and the licence states that let a member in. */
class LoginRulesTest {

	@TempDir
	static Path folder;
	static File webInf;
	static String adminPassword;
	static HttpServlet loginServlet;

	@BeforeAll
	static void startServer() throws Exception {
		// Static fields of LoginJobsTest are shared, so this class sets its own folder and filter
		// before starting and then copies the results.
		LoginJobsTest.folder = folder;
		LoginJobsTest.filter = new VPServerDesignFilter();
		LoginJobsTest.startServer();
		webInf = folder.resolve("webapp/WEB-INF").toFile();
		adminPassword = LoginJobsTest.adminPassword;
		loginServlet = LoginJobsTest.loginServlet;
	}

	@Test
	void profileUpdateRefusesAWrongOldPassword() throws Exception {
		HttpSession session = LoginJobsTest.session();
		assertTrue(login(session, "Admin", adminPassword));
		JSONObject wrong = updatePassword(session, "not" + adminPassword, "Wrong-Old-1");
		assertFalse(wrong.getBoolean("success"), wrong.toString());
		// After a refused update the new password must fail and the old one must still work.
		assertFalse(login(LoginJobsTest.session(), "Admin", "Wrong-Old-1"));
		assertTrue(login(LoginJobsTest.session(), "Admin", adminPassword));
	}

	@Test
	void profileUpdateWithTheOldPasswordChangesIt() throws Exception {
		HttpSession session = LoginJobsTest.session();
		assertTrue(login(session, "Admin", adminPassword));
		JSONObject changed = updatePassword(session, adminPassword, "New-Secret-42");
		assertTrue(changed.getBoolean("success"), changed.toString());
		assertTrue(login(LoginJobsTest.session(), "Admin", "New-Secret-42"));
		// The old password stops working once the change succeeds.
		assertFalse(login(LoginJobsTest.session(), "Admin", adminPassword));
		// the other tests sign in with the stored password
		assertTrue(updatePassword(session, "New-Secret-42", adminPassword).getBoolean("success"));
	}

	@Test
	void aMemberLogsInOnlyWhileTheTrialHasAnEdition() throws Exception {
		// The password is stored as FileHasher's hash; the user and its info are saved separately,
		// info first.
		VPUser member = UserManager.createUser("member@example.com");
		member.setPassword(FileHasher.hash("Member-Pass-7"));
		member.setAccessTeamwork(true);
		member.setTwActive(true);
		member.getInfo().setActive(true);
		VPUserInfoDAO.save(member.getInfo());
		VPUserDAO.save(member);

		// the server's start chose a trial edition in WEB-INF: a running trial lets the member in
		assertTrue(LicenseManager.getInstance().isLicenseValid());
		assertTrue(login(LoginJobsTest.session(), "member@example.com", "Member-Pass-7"));

		// re-checked against a folder with neither licence nor trial edition, the licence is not valid
		File empty = folder.resolve("empty").toFile();
		empty.mkdirs();
		// The check reruns against a folder with no licence or trial files, so a login after it
		// has no valid licence.
		LicenseManager.getInstance().recheckLicense(empty);
		try {
			HttpSession session = LoginJobsTest.session();
			JSONObject refused = new JSONObject(call(session, "member@example.com", "Member-Pass-7").body());
			assertFalse(refused.getBoolean("success"), refused.toString());
			assertTrue(refused.toString().contains("License expired"), refused.toString());
			assertFalse(LoginJobsTest.loggedIn(session));
		} finally {
			// In finally, so the licence manager looks at WEB-INF again even if an assertion
			// fails.
			LicenseManager.getInstance().setEvalDirectory(webInf.getPath());
		}
	}

	/**
	 * A profile update sent as a POST with an action parameter, using the session's login and no
	 * CSRF parameter.
	 */
	static JSONObject updatePassword(HttpSession session, String old, String fresh) throws Exception {
		return new JSONObject(new LoginJobsTest.Call("POST", "/LoginServlet", session).param("action", "updateProfile")
				.param("existingPassword", old).param("newPassword", fresh).run(loginServlet::service).body());
	}

	static boolean login(HttpSession session, String email, String password) throws Exception {
		boolean success = new JSONObject(call(session, email, password).body()).getBoolean("success");
		// The servlet's success flag must match the filter's view of the session, so a success
		// that logs no one in also fails the test.
		assertEquals(success, LoginJobsTest.loggedIn(session));
		return success;
	}

	/**
	 * The session's own CSRF token is sent with each login.
	 */
	static LoginJobsTest.Call call(HttpSession session, String email, String password) throws Exception {
		return new LoginJobsTest.Call("POST", "/LoginServlet", session).param("email", email).param("password", password)
				.param("csrf", CSRFTokenManager.getTokenForSession(session)).param("ajax", "true").run(loginServlet::service);
	}
}
