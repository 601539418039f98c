package app.command;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiFunction;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.websocket.server.ServerContainer;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.admin.rest.InviteResource;
import com.vp.vpserver.server.jsp.CSRFTokenManager;
import com.vp.vpserver.server.model.*;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;

import app.install.AuthConfig;
import app.install.TeamworkServerSetup;
import app.notify.SelriTiaContextListener;
import app.project.LoginServlet;
import app.project.ServerServlet;
import app.session.AppContextListener;

/** An invitation mailed (as the invite job sends it) to a local SMTP server; the invitee accepts and logs in. */
class InviteMailTest {

	@TempDir
	static Path folder;
	static ServletContext context;
	static VPServerDesignFilter filter = new VPServerDesignFilter();
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeAll
	static void startServer() throws Exception {
		// as LoginJobsTest: a fresh start in this JVM
		AuthConfig.setDatabaseReady(false);
		AuthConfig.setDatabaseFailed(false);
		TeamworkServerSetup.clearModule();
		System.setProperty("vpserver.dataFolder", folder.resolve("data").toString());
		File root = folder.resolve("webapp").toFile();
		new File(root, "WEB-INF/platforminstaller").mkdirs();
		try (FileWriter out = new FileWriter(new File(root, "WEB-INF/vpserver.properties"))) {
			out.write("database=5\ndatabaseName=" + folder.resolve("db/elaborview").toString().replace('\\', '/') + "\nuser=sa\n");
		}
		ServerContainer websockets = proxy(ServerContainer.class, (name, args) -> null);
		context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? new File(root, (String) args[0]).getPath()
				: "getAttribute".equals(name) && ServerContainer.class.getName().equals(args[0]) ? websockets
				: "getInitParameterNames".equals(name) || "getAttributeNames".equals(name) ? Collections.emptyEnumeration() : null);
		ServletContextEvent event = new ServletContextEvent(context);
		new AppContextListener().contextInitialized(event);
		new SelriTiaContextListener().contextInitialized(event);
		new ServerServlet().init(config());
		filter.init(proxy(FilterConfig.class, (name, args) -> null));
		smtp.start();
	}

	@AfterAll
	static void stopSmtp() { smtp.stop(); }

	@Test
	void invitedUserGetsTheMailAcceptsAndLogsIn() throws Exception {
		String email = "new.member@example.com";
		String[] code = new String[1];
		// the settings and the invite inside a request, as the invite job runs them
		new Call("GET", "/rest/members/invite", null).run((request, response) -> {
			VPServer server = AuthConfig.getServer();
			server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
			server.setMailServerEmail("server@example.com");
			try {
				AuthConfig.saveServer();
				VPUserCriteria admin = new VPUserCriteria();
				admin.AdminSystem.eq(true);
				InviteResource.sendInviteMail(admin.listVPUser()[0], new AdKeyStringValueDTO[] { invitee(email, "New Member") });
				code[0] = codeOf(email);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		});

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(email, mails[0].getAllRecipients()[0].toString());
		assertEquals("Visual Paradigm Teamwork Server account invitation", mails[0].getSubject());
		assertTrue(text(mails[0]).contains("/initaccount.jsp?code=" + code[0]), text(mails[0]));

		// the accept step of initaccount.jsp
		new Call("POST", "/initaccount.jsp", null).run((request, response) -> {
			try {
				assertNull(UserManager.acceptInvite(UserManager.findUserByInviteCode(code[0], false), "New Member", "Secret#2024", null));
				assertNull(UserManager.findUserByInviteCode(code[0], false), "no longer pending");
			} catch (Exception e) {
				throw new ServletException(e);
			}
		});
		HttpSession session = session();
		Call login = new Call("POST", "/LoginServlet", session).param("email", email).param("password", "Secret#2024")
				.param("csrf", CSRFTokenManager.getTokenForSession(session)).param("ajax", "true");
		HttpServlet loginServlet = new LoginServlet();
		loginServlet.init(config());
		login.run(loginServlet::service);
		assertTrue(new JSONObject(login.body()).getBoolean("success"), login.body());
	}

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
		Object content = part.getContent();
		if (content instanceof Multipart multipart) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < multipart.getCount(); i++) all.append(text(multipart.getBodyPart(i)));
			return all.toString();
		}
		return content instanceof String s ? s : "";
	}

	static ServletConfig config() {
		return proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context
				: "getInitParameterNames".equals(name) ? Collections.emptyEnumeration() : null);
	}

	static HttpSession session() {
		Map<String, Object> attributes = new HashMap<>();
		String id = "s" + System.nanoTime();
		return proxy(HttpSession.class, (name, args) -> switch (name) {
			case "getAttribute" -> attributes.get(args[0]);
			case "setAttribute" -> attributes.put((String) args[0], args[1]);
			case "removeAttribute" -> attributes.remove(args[0]);
			case "getAttributeNames" -> Collections.enumeration(attributes.keySet());
			case "getId" -> id;
			case "getServletContext" -> context;
			default -> null;
		});
	}

	/** One request through the filter (as LoginJobsTest.Call, without a body). */
	static class Call {
		final String method, uri;
		HttpSession session;
		final Map<String, String> params = new HashMap<>();
		final StringWriter out = new StringWriter();

		Call(String method, String uri, HttpSession session) { this.method = method; this.uri = uri; this.session = session; }
		Call param(String name, String value) { params.put(name, value); return this; }
		String body() { return out.toString(); }

		Call run(FilterChain chain) throws Exception {
			PrintWriter writer = new PrintWriter(out);
			HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name) {
				case "getMethod" -> method;
				case "getSession" -> session != null || (args != null && !(Boolean) args[0]) ? session : (session = session());
				case "getParameter" -> params.get(args[0]);
				case "getParameterNames" -> Collections.enumeration(params.keySet());
				case "getServerName" -> "localhost";
				case "getScheme" -> "http";
				case "getRequestURI" -> uri;
				case "getRequestURL" -> new StringBuffer("http://localhost:8080" + uri);
				case "getContextPath" -> "";
				case "getRemoteAddr" -> "127.0.0.1";
				default -> null;
			});
			HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> "getWriter".equals(name) ? writer : null);
			filter.doFilter(request, response, chain);
			writer.flush();
			return this;
		}
	}

	/** An instance answering through answer; false/0 for primitives it leaves null. */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getName().equals("hashCode")) return System.identityHashCode(self);
			if (method.getName().equals("equals")) return self == args[0];
			Object result = answer.apply(method.getName(), args);
			Class<?> kind = method.getReturnType();
			return result != null || !kind.isPrimitive() || kind == void.class ? result
					: kind == boolean.class ? Boolean.FALSE : kind == long.class ? (Object) 0L : (Object) 0;
		});
	}
}
