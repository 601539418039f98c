/*
 * Sends an invitation through the invite job's own mail code to a local SMTP server, then follows
 * the invitee from the received mail to a working login. It reuses LoginJobsTest's server start
 * and request plumbing: it points that class's static folder and filter at this class's own before
 * starting, so all requests run through the same filter. The mail settings and the send run inside
 * one filtered request, and the invite code is read from the database there. Acceptance runs
 * inside a second request, and a normal login request then has to succeed.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import java.util.*;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.servlet.*;
import javax.servlet.http.*;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.admin.rest.InviteResource;
import com.vp.vpserver.server.jsp.CSRFTokenManager;
import com.vp.vpserver.server.model.*;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;

import app.command.UserManager;
import app.install.AuthConfig;

/** An invitation mailed (as the invite job sends it) to a local SMTP server; the invitee accepts and logs in. */
class InviteMailTest {

	@TempDir
	static Path folder;
	/**
	 * Port 0 in the setup; the mail host below is built from the port read back through
	 * getSmtp().getPort().
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeAll
	static void startServer() throws Exception {
		// LoginJobsTest's fields are static, so they must be pointed at this class's temporary
		// folder and a new filter before its start runs.
		LoginJobsTest.folder = folder;
		LoginJobsTest.filter = new VPServerDesignFilter();
		LoginJobsTest.startServer();
		smtp.start();
	}

	@AfterAll
	static void stopSmtp() { smtp.stop(); }

	@Test
	void invitedUserGetsTheMailAcceptsAndLogsIn() throws Exception {
		String email = "new.member@example.com";
		// A one-element array lets the lambda hand the code back to the test body.
		String[] code = new String[1];
		// the settings and the invite inside a request, as the invite job runs them
		new LoginJobsTest.Call("GET", "/rest/members/invite", null).run((request, response) -> {
			VPServer server = AuthConfig.getServer();
			server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
			server.setMailServerEmail("server@example.com");
			try {
				// The host and sender are saved before sending, so the invite mail goes to the
				// local SMTP server.
				AuthConfig.saveServer();
				VPUserCriteria admin = new VPUserCriteria();
				admin.AdminSystem.eq(true);
				// The first system administrator found is the sender; listVPUser()[0] throws if
				// there is none.
				InviteResource.sendInviteMail(admin.listVPUser()[0], new AdKeyStringValueDTO[] { invitee(email, "New Member") });
				code[0] = codeOf(email);
			} catch (Throwable e) {
				throw new ServletException(e);
			}
		});

		// Waits up to 5000 ms for one message; false means none arrived in time.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(email, mails[0].getAllRecipients()[0].toString());
		assertEquals("Visual Paradigm Teamwork Server account invitation", mails[0].getSubject());
		// The link's host and port are those of the request URL that LoginJobsTest.Call reports.
		assertTrue(text(mails[0]).contains("http://localhost:8080/initaccount.jsp?code=" + code[0]), text(mails[0]));

		// the accept step of initaccount.jsp
		new LoginJobsTest.Call("POST", "/initaccount.jsp", null).run((request, response) -> {
			try {
				// acceptInvite returns null on success; the second lookup shows that the code no
				// longer finds a pending user.
				assertNull(UserManager.acceptInvite(UserManager.findUserByInviteCode(code[0], false), "New Member", "Secret#2024", null));
				assertNull(UserManager.findUserByInviteCode(code[0], false), "no longer pending");
			} catch (Exception e) {
				throw new ServletException(e);
			}
		});
		HttpSession session = LoginJobsTest.session();
		LoginJobsTest.Call login = new LoginJobsTest.Call("POST", "/LoginServlet", session).param("email", email).param("password", "Secret#2024")
				.param("csrf", CSRFTokenManager.getTokenForSession(session)).param("ajax", "true");
		// The new password works through the normal login servlet with the session's CSRF token.
		login.run(LoginJobsTest.loginServlet::service);
		assertTrue(new JSONObject(login.body()).getBoolean("success"), login.body());
	}

	/**
	 * The DTO's id carries the address and its value carries the display name.
	 */
	static AdKeyStringValueDTO invitee(String email, String name) {
		AdKeyStringValueDTO dto = new AdKeyStringValueDTO();
		dto.setId(email);
		dto.setValue(name);
		return dto;
	}

	/** The invite code stored for the address. */
	static String codeOf(String email) throws Exception {
		VPUserCriteria users = new VPUserCriteria();
		users.createInfoCriteria().email.eq(email);
		return users.listVPUser()[0].getInviteCode();
	}

	/** The text of every text part of a mail. */
	static String text(Part part) throws Exception {
		// Multipart content is searched part by part, recursively.
		Object content = part.getContent();
		if (content instanceof Multipart multipart) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < multipart.getCount(); i++) all.append(text(multipart.getBodyPart(i)));
			return all.toString();
		}
		// Content that is neither multipart nor a String adds nothing.
		return content instanceof String s ? s : "";
	}
}
