/*
 * Starts the server as a servlet container would. The ServletContext and ServletConfig are dynamic
 * proxies over a web application folder made under a temporary directory, and each test checks
 * what a start leaves behind. The tests run in their @Order and share the static folder, the
 * system property set by the first test, and any static state the server keeps between starts.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.websocket.server.ServerContainer;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import app.install.AuthConfig;
import app.notify.SelriTiaContextListener;
import app.session.AppContextListener;
import common.credentials.CredentialStore;
import core.util.FileHasher;

/** The start as the container runs it: the listeners, then ServerServlet.init. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStartTest {

	/**
	 * Static, so all three ordered tests share this directory, and each start gets its own web
	 * application below it.
	 */
	@TempDir
	static Path folder;

	@Test
	@Order(1)
	void firstStartWritesTheRowsAndPasswordsAndSecondStartKeepsThem() throws Exception {
		// Set before the start reads it. A system property stays set for the later tests too.
		System.setProperty("vpserver.dataFolder", folder.resolve("data").toString());
		// Backslashes are replaced because a properties file treats them as escapes.
		ServletContext context = webApp("database=5\ndatabaseName=" + folder.resolve("db/elaborview").toString().replace('\\', '/') + "\nuser=sa\n");

		start(context);
		assertTrue(AuthConfig.isEnabled());
		assertNotNull(AuthConfig.getServer());
		assertEquals("Local Repository", VPOrganizationDAO.loadVPOrganizationByORMID(1).getName());
		Map<String, String> passwords = new CredentialStore().load();
		assertEquals(FileHasher.hash(passwords.get("Admin")), user("Admin").getPassword());
		assertEquals(FileHasher.hash(passwords.get("vpuser")), user("vpuser").getPassword());

		// A second start with the same context must keep the stored passwords and the password
		// hashes, and still hold exactly 2 users.
		start(context);
		assertEquals(passwords, new CredentialStore().load());
		assertEquals(FileHasher.hash(passwords.get("Admin")), user("Admin").getPassword());
		assertEquals(2, new VPUserCriteria().listVPUser().length);
	}

	@Test
	@Order(2)
	void databaseThatFailsToUpdateLeavesAuthConfigFailed() throws Exception {
		// an Oracle database, whose driver this server doesn't ship
		start(webApp("database=1\nhost=127.0.0.1\ndatabaseName=orcl\nuser=sa\n"));
		assertFalse(AuthConfig.isEnabled());
	}

	@Test
	@Order(3)
	void startKeepsTheHighestNumberedInstaller() throws Exception {
		ServletContext context = webApp("");
		File installers = new File(context.getRealPath("/WEB-INF"), "platforminstaller");
		// Removed so that the start runs with no settings file at all.
		new File(context.getRealPath("/WEB-INF"), "vpserver.properties").delete();
		// As text "9.jar" sorts after "10.jar". The start must compare the numbers and keep 10,
		// deleting 9.
		new File(installers, "9.jar").createNewFile();
		new File(installers, "10.jar").createNewFile();
		start(context);
		assertTrue(new File(installers, "10.jar").isFile());
		assertFalse(new File(installers, "9.jar").exists());
	}

	private static VPUser user(String email) throws Exception {
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().email.eq(email);
		return criteria.uniqueVPUser();
	}

	/**
	 * Each call makes new listener and servlet objects over the same context. The config proxy
	 * answers getServletContext with that context, init parameter names with an empty enumeration,
	 * and everything else with null.
	 */
	private static void start(ServletContext context) throws Exception {
		ServletContextEvent event = new ServletContextEvent(context);
		new AppContextListener().contextInitialized(event);
		new SelriTiaContextListener().contextInitialized(event);
		new ServerServlet().init(proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context
				: "getInitParameterNames".equals(name) ? Collections.emptyEnumeration() : null));
	}

	/** A web application folder with WEB-INF/vpserver.properties holding these settings. */
	private static ServletContext webApp(String settings) throws IOException {
		// nanoTime gives each call its own web application folder inside the shared temporary
		// folder.
		File root = folder.resolve("webapp" + System.nanoTime()).toFile();
		// Creating platforminstaller also creates WEB-INF, where the settings file is written
		// next.
		File webInf = new File(root, "WEB-INF/platforminstaller");
		webInf.mkdirs();
		try (FileWriter out = new FileWriter(new File(root, "WEB-INF/vpserver.properties"))) {
			out.write(settings);
		}
		ServerContainer websockets = proxy(ServerContainer.class, (name, args) -> null);
		// getRealPath maps a path onto the root folder. The websocket container is handed out only
		// through its attribute name.
		return proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? new File(root, (String) args[0]).getPath()
				: "getAttribute".equals(name) && ServerContainer.class.getName().equals(args[0]) ? websockets
				: "getInitParameterNames".equals(name) || "getAttributeNames".equals(name) ? Collections.emptyEnumeration() : null);
	}

	/**
	 * Given the name and arguments of each method called on a proxy that returns neither a boolean
	 * nor an int.
	 */
	interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		// Methods returning boolean or int get false and 0 before the Answer is asked, since a
		// null could not be unboxed to them. Any other primitive-returning method needs a non-null
		// value from the Answer.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType() == int.class ? 0 : answer.answer(method.getName(), args));
	}
}
