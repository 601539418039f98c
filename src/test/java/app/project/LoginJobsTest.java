/*
 * Starts the server inside the test JVM with no container: the servlet context, config, session,
 * request and response are all dynamic proxies that answer from small lambdas. startServer runs
 * the context listeners and the server servlet's init against a temporary web app folder, then
 * initializes the design filter. After that, each request is a Call that passes through that
 * filter to a servlet's service method. Its fields are static and are reused by other test
 * classes, which set folder and filter before calling startServer. Tests cover password and CSRF
 * checks at login, token login, multipart upload, crash report filtering and how user and group
 * permissions combine.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiFunction;

import javax.servlet.*;
import javax.servlet.http.*;
import javax.websocket.server.ServerContainer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.jsp.CSRFTokenManager;
import com.vp.vpserver.server.model.VPServerDesignFilter;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;

import app.command.UserPermissions;
import app.install.AuthConfig;
import app.install.TeamworkServerSetup;
import app.notify.SelriTiaContextListener;
import app.session.AppContextListener;
import common.credentials.CredentialStore;
import core.log.Log2;

/** The login, upload and crash report servlets behind the filter, as the container calls them, on a started server. */
class LoginJobsTest {

	@TempDir
	static Path folder;
	/**
	 * The proxied context shared by every config and session, so every servlet sees the same real
	 * paths.
	 */
	static ServletContext context;
	static VPServerDesignFilter filter = new VPServerDesignFilter();
	static String adminPassword;
	static HttpServlet loginServlet;

	@BeforeAll
	static void startServer() throws Exception {
		// as in a fresh class loader: an earlier start in this JVM (ServerStartTest's failed one) leaves these set
		AuthConfig.setDatabaseReady(false);
		AuthConfig.setDatabaseFailed(false);
		TeamworkServerSetup.clearModule();
		// Set before the listeners run, so the server's data goes under this test's folder.
		System.setProperty("vpserver.dataFolder", folder.resolve("data").toString());
		File root = folder.resolve("webapp").toFile();
		new File(root, "WEB-INF/platforminstaller").mkdirs();
		// The database settings are written before the listeners start; slashes keep the path free
		// of properties escapes.
		try (FileWriter out = new FileWriter(new File(root, "WEB-INF/vpserver.properties"))) {
			out.write("database=5\ndatabaseName=" + folder.resolve("db/elaborview").toString().replace('\\', '/') + "\nuser=sa\n");
		}
		// A container that answers null to every call, so endpoint registration during start has
		// no effect.
		ServerContainer websockets = proxy(ServerContainer.class, (name, args) -> null);
		// getRealPath maps into the temporary web app, the websocket container attribute returns
		// the proxy, and name enumerations are empty instead of null so callers can iterate them.
		context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? new File(root, (String) args[0]).getPath()
				: "getAttribute".equals(name) && ServerContainer.class.getName().equals(args[0]) ? websockets
				: "getInitParameterNames".equals(name) || "getAttributeNames".equals(name) ? Collections.emptyEnumeration() : null);
		ServletContextEvent event = new ServletContextEvent(context);
		// Context listeners first, then the server servlet's init, then the filter: the order a
		// container would use.
		new AppContextListener().contextInitialized(event);
		new SelriTiaContextListener().contextInitialized(event);
		new ServerServlet().init(config());
		filter.init(proxy(FilterConfig.class, (name, args) -> null));
		// The admin password is read from the credential store once the server has started.
		adminPassword = new CredentialStore().load().get("Admin");
		loginServlet = servlet(new LoginServlet());
	}

	@Test
	void loginServletLogsInOnlyWithTheRightPasswordAndToken() throws Exception {
		HttpSession session = session();
		Call login = login(session, adminPassword, CSRFTokenManager.getTokenForSession(session));
		assertTrue(new JSONObject(login.body()).getBoolean("success"), login.body());
		assertTrue(loggedIn(session));

		HttpSession wrong = session();
		assertFalse(new JSONObject(login(wrong, "not" + adminPassword, CSRFTokenManager.getTokenForSession(wrong)).body()).getBoolean("success"));
		assertFalse(loggedIn(wrong));
		HttpSession forged = session(); // the right password with another session's token
		// Gives the forged session a token of its own, so the refusal comes from the mismatch and
		// not from a missing token.
		CSRFTokenManager.getTokenForSession(forged);
		assertFalse(new JSONObject(login(forged, adminPassword, CSRFTokenManager.getTokenForSession(session())).body()).getBoolean("success"));
		assertFalse(loggedIn(forged));

		// A GET with a logged-in session returns the user's details, and a new session gets 401.
		Call info = new Call("GET", "/LoginServlet", session).run(loginServlet::service);
		assertEquals("Admin", new JSONObject(info.body()).getString("email"), info.body());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, new Call("GET", "/LoginServlet", session()).run(loginServlet::service).status);
	}

	@Test
	void tokenLoginWithAnInvalidTokenIsNotASuccess() throws Exception {
		HttpSession session = session();
		// The session parameter asks for a token login; an unknown token must not log the session
		// in.
		Call login = new Call("POST", "/LoginServlet", session).param("session", "no-such-token").param("r", "admin.jsp")
				.param("ajax", "true").run(loginServlet::service);
		assertFalse(new JSONObject(login.body()).getBoolean("success"), login.body());
		assertFalse(loggedIn(session));
	}

	@Test
	void uploadServletStoresEachFileOfALoggedInSession() throws Exception {
		HttpSession session = session();
		login(session, adminPassword, CSRFTokenManager.getTokenForSession(session));
		byte[] first = "first file".getBytes(StandardCharsets.UTF_8);
		// Zero and 0xff bytes check that binary content comes through unchanged.
		byte[] second = { 0, 1, 2, (byte) 0xff };

		// The answer lists the stored file names one per line, in upload order; \R matches any
		// line break.
		String[] names = upload(session, first, second).body().split("\\R");
		assertEquals(2, names.length);
		File temp = ServerFolders.getInstance().getTempFolder(context);
		assertArrayEquals(first, Files.readAllBytes(new File(temp, names[0]).toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(temp, names[1]).toPath()));

		// A null session makes the request create a new one, which is not logged in, so the
		// servlet answers 401 with an empty body.
		Call anonymous = upload(null, first, second);
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, anonymous.status);
		assertEquals("", anonymous.body());
	}

	@Test
	void crashReportIsKeptOnlyForAKnownUser() throws Exception {
		File logs = Log2.getLogFile().getParentFile();
		// The log folder is listed before and after each report to tell which files were added.
		Set<String> before = new HashSet<>(Arrays.asList(logs.list()));
		// A report from an unknown user leaves the log folder unchanged.
		crashReport("USER_LOGIN=nobody@example.com\nOS=Linux");
		assertEquals(before, new HashSet<>(Arrays.asList(logs.list())));

		crashReport("USER_LOGIN=Admin\nOS=Linux");
		List<String> kept = new ArrayList<>(Arrays.asList(logs.list()));
		kept.removeAll(before);
		assertEquals(1, kept.size());
		String report = Files.readString(new File(logs, kept.get(0)).toPath());
		assertTrue(report.contains("type='17.0'") && report.contains("USER_LOGIN=Admin"), report);
	}

	@Test
	void permissionIsGrantedByTheUserOrAnyOfItsGroups() {
		VPUser user = new VPUser();
		assertFalse(new UserPermissions(user).canManageUsers());
		user.setTwCreateTag(true);
		VPUserGroup creators = new VPUserGroup();
		creators.setCreateTWProject(true);
		creators.setManageGroup(true);
		user.groups.add(new VPUserGroup());
		user.groups.add(creators);

		UserPermissions permissions = new UserPermissions(user);
		assertTrue(permissions.isTwCreateTag(), "the user's own right");
		assertTrue(permissions.isCreateTwProject(), "a group's right");
		assertTrue(permissions.canManageGroups(), "a group's manage group right");
		assertFalse(permissions.isUpdateTwProject(), "granted by none");
	}

	static Call login(HttpSession session, String password, String csrf) throws Exception {
		return new Call("POST", "/LoginServlet", session).param("email", "Admin").param("password", password).param("csrf", csrf)
				.param("ajax", "true").run(loginServlet::service);
	}

	/** Whether, inside the filter, a request of this session is logged in. */
	static boolean loggedIn(HttpSession session) throws Exception {
		boolean[] result = new boolean[1];
		// isLoggedIn is checked inside the filter chain, so it sees whatever the filter set up for
		// the request.
		new Call("GET", "/index.jsp", session).run((request, response) -> result[0] = LoginSessionHelper.isLoggedIn(session));
		return result[0];
	}

	static Call upload(HttpSession session, byte[]... files) throws Exception {
		// One part per file, named file0, file1 and so on, each ended by CRLF, and then the
		// closing boundary.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < files.length; i++) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"f" + i
					+ ".bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			body.write(files[i]);
			body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
		Call call = new Call("POST", "/UploadServlet", session);
		call.contentType = "multipart/form-data; boundary=XyZ";
		call.content = body.toByteArray();
		// A fresh UploadServlet, initialized with the shared config, serves each upload.
		return call.run(servlet(new UploadServlet())::service);
	}

	static void crashReport(String customData) throws Exception {
		new Call("POST", "/CrashReportServlet", null).param("type", "17.0").param("CUSTOM_DATA", customData)
				.run(servlet(new CrashReportServlet())::service);
	}

	/**
	 * init must run before service, so the servlet can reach the shared context through its
	 * config.
	 */
	static HttpServlet servlet(HttpServlet servlet) throws Exception {
		servlet.init(config());
		return servlet;
	}

	static ServletConfig config() {
		return proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context
				: "getInitParameterNames".equals(name) ? Collections.emptyEnumeration() : null);
	}

	static HttpSession session() {
		// Attributes live in this map, and the id comes from nanoTime, so each session has its own
		// state; calls not listed, such as invalidate, do nothing.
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

	/** One request through the filter to a servlet (a null session: the filter makes a new one), and the answer. */
	static class Call {
		/**
		 * status starts at 200 and stays there unless the filter or servlet sets one; out collects
		 * everything written.
		 */
		final String method, uri;
		HttpSession session;
		final Map<String, String> params = new HashMap<>();
		String contentType;
		byte[] content = {};
		int status = 200;
		final StringWriter out = new StringWriter();

		Call(String method, String uri, HttpSession session) {
			this.method = method; this.uri = uri; this.session = session;
		}

		Call param(String name, String value) { params.put(name, value); return this; }

		String body() { return out.toString(); }

		/**
		 * The chain is the servlet's service method, and it runs only if the filter passes the
		 * request on.
		 */
		Call run(FilterChain chain) throws Exception {
			PrintWriter writer = new PrintWriter(out);
			ServletInputStream input = new BytesInput(content);
			HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name) {
				case "getMethod" -> method;
				// getSession() and getSession(true) create a session and keep it for later calls;
				// getSession(false) with none returns null, and args is null for the no-argument
				// form.
				case "getSession" -> session != null || (args != null && !(Boolean) args[0]) ? session : (session = session());
				case "getParameter" -> params.get(args[0]);
				case "getParameterNames" -> Collections.enumeration(params.keySet());
				case "getServerName" -> "localhost";
				case "getScheme" -> "http";
				case "getRequestURI" -> uri;
				// The request URL is built from this fixed host and port plus the uri.
				case "getRequestURL" -> new StringBuffer("http://localhost:8080" + uri);
				case "getContextPath" -> "";
				case "getRemoteAddr" -> "127.0.0.1";
				case "getContentType" -> contentType;
				case "getContentLength" -> content.length;
				case "getContentLengthLong" -> (long) content.length;
				case "getInputStream" -> input;
				default -> null;
			});
			HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> switch (name) {
				case "getWriter" -> writer;
				// Both record the first argument as the status; a redirect or a header call is
				// ignored and leaves 200.
				case "sendError", "setStatus" -> status = (Integer) args[0];
				case "getStatus" -> status;
				default -> null;
			});
			filter.doFilter(request, response, chain);
			// Flushing makes sure body() sees everything the servlet wrote.
			writer.flush();
			return this;
		}
	}

	/** A request body read from bytes. */
	static class BytesInput extends ServletInputStream {
		final ByteArrayInputStream bytes;
		BytesInput(byte[] content) { bytes = new ByteArrayInputStream(content); }
		@Override public int read() { return bytes.read(); }
		@Override public int read(byte[] b, int off, int len) { return bytes.read(b, off, len); }
		/**
		 * Finished once every byte has been read; always ready, and a read listener is ignored, so
		 * only blocking reads work.
		 */
		@Override public boolean isFinished() { return bytes.available() == 0; }
		@Override public boolean isReady() { return true; }
		@Override public void setReadListener(ReadListener listener) { }
	}

	/** An instance answering through answer; false/0 for primitives it leaves null. */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			// Identity hashCode and equals let proxies serve as map keys and be compared, without
			// passing through answer.
			if (method.getName().equals("hashCode")) return System.identityHashCode(self);
			if (method.getName().equals("equals")) return self == args[0];
			Object result = answer.apply(method.getName(), args);
			Class<?> kind = method.getReturnType();
			// A null answer for a primitive return type becomes false for boolean, 0L for long and
			// 0 otherwise; void and object types get the answer as is.
			return result != null || !kind.isPrimitive() || kind == void.class ? result
					: kind == boolean.class ? Boolean.FALSE : kind == long.class ? (Object) 0L : (Object) 0;
		});
	}
}
