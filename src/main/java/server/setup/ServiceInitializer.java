package server.setup;

import javax.servlet.ServletContext;

import app.notify.SelriTiaContextListener;
import app.session.AppContextListener;
import app.workflow.blueprint.ProcessEngineHelper;
import core.log.Log2;

/**
 * The last step of the server's start once its database is ready (see
 * ServerServlet.initSubsystems): starts the services that need the database. The web
 * application's listeners ran before the database was ready and left their database-bound parts
 * off, so they are run again here: the LDAP refresh and import folder of AppContextListener, and
 * the thumbnail threads and caches of SelriTiaContextListener. The workflow engine is started on
 * the configured database. A service that fails to start is logged and the others still start.
 */
public class ServiceInitializer {

	private ServiceInitializer() {
	}

	public static void initialize(ServletContext servletContext) {
		try {
			ProcessEngineHelper.init();
		} catch (RuntimeException e) {
			Log2.error(e);
		}
		try {
			if (AppContextListener.instance != null) {
				AppContextListener.instance.refresh();
			}
		} catch (RuntimeException e) {
			Log2.error(e);
		}
		try {
			if (SelriTiaContextListener._instance != null) {
				SelriTiaContextListener._instance.init();
			}
		} catch (RuntimeException e) {
			Log2.error(e);
		}
	}
}
