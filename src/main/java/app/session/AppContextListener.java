/*
 * Ties the web application's start and stop to the server's services and records session ends in
 * the audit log. On start it loads the instance config, registers three WebSocket endpoints and
 * starts the background services. When authentication is enabled, it then runs refresh(), which
 * starts, refreshes or stops the LDAP refresh task according to the Teamwork module's settings. On
 * stop it cleans up expired projects, stops that task and shuts the services down.
 * LdapSettingMapper calls refresh() through the static instance, so refresh() is synchronized
 * around the shared task field.
 */
package app.session;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import javax.servlet.ServletContextEvent;

import app.project.InstanceConfig;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.install.AuthConfig;
import app.install.TeamworkServerSetup;
import app.notify.BackgroundServices;
import app.project.ProjectCleanupTask;
import app.project.ProjectWebSocketEndpoint;
import app.report.AuditLogService;
import app.report.RefreshHashService;
import app.command.EventBus;
import app.sync.SyncEndpoint;
import app.user.DiagramLookup;
import app.notification.NotificationEndpoint;
import app.cache.CacheManager;
import app.update.ProjectUpdateNotifier;
import app.service.ServiceShutdown;
import core.log.Log2;

/**
 * Web application lifecycle listener.
 */
public class AppContextListener implements ServletContextListener, HttpSessionListener {

	/**
	 * Session attribute read in sessionDestroyed; its value must be an Integer user id, because it
	 * is cast to Integer for the audit record.
	 */
	public static final String SESSION_TASIFIER_USER = "tasifier_user";
	/**
	 * Null while LDAP authentication is off or not yet started; only refresh() and
	 * contextDestroyed change it.
	 */
	private LdapRefreshTask ldapRefreshTask;
	private String webInfoPath;

	public AppContextListener() {
		instance = this;
	}

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {

		if (AuthConfig.isEnabled()) {
			ProjectCleanupTask.cleanExpiredProjects();
		}
		
		if (ldapRefreshTask != null) {
			ldapRefreshTask.stopTask();
		}

		ServiceShutdown.shutdown();
		RefreshHashService.getInstance().stop();

		BackgroundServices.getInstance().stop();
		ProjectUpdateNotifier.getInstance().stop();
		DiagramLookup.getInstance().shutdown();
		CacheManager.getInstance().clear();
		EventBus.shutdown();
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0) {
		// The first listener of the start: the instance's mode is read by everything after it.
		InstanceConfig.create(arg0.getServletContext().getRealPath("/WEB-INF"));
		// the pending single sign-on results that saml2/service/ and the client's login share
		SamlLoginStore.initialize(arg0.getServletContext());

		ServerContainer wsContainer = (ServerContainer) arg0.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
		// Endpoints are added in order, so a DeploymentException leaves the failing endpoint and
		// any after it unregistered; the exception is only logged and startup continues.
		try {
			wsContainer.addEndpoint(NotificationEndpoint.class);
			wsContainer.addEndpoint(ProjectWebSocketEndpoint.class);
			wsContainer.addEndpoint(SyncEndpoint.class);
		} catch (DeploymentException e) {
			Log2.info(e);
		}
		
		// Must be set before the refresh() call below, which passes it to a new LdapRefreshTask.
		this.webInfoPath = arg0.getServletContext().getRealPath("/WEB-INF");
		// the executor of the background tasks, with the refresh schedulers
		BackgroundServices.getInstance();

		if (AuthConfig.isEnabled()) {
			refresh();
		}
	}
	
	public synchronized void refresh() {
		TWModule module = TeamworkServerSetup.getModule();
		// Nothing happens until the module exists and is configured; a null
		// getLdapAuthentication() counts as off.
		if (module != null && module.getConfigured()) {
			if ((module.getLdapAuthentication() != null) && module.getLdapAuthentication()) {
				// The first enable starts a task; later calls on a running task only request a
				// refresh rather than starting a second task.
				if (ldapRefreshTask == null) {
					ldapRefreshTask = new LdapRefreshTask(webInfoPath);
					ldapRefreshTask.start();
				} else {
					ldapRefreshTask.requestRefresh();
				}
			} else {
				if (ldapRefreshTask != null) {
					ldapRefreshTask.stopTask();
					ldapRefreshTask = null;
				}
			}
			
			// Runs on every refresh of a configured module, whether or not LDAP is on.
			ProjectImporter projectImporter = new ProjectImporter();
			projectImporter.clearImportFolder();
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent arg0) {

	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {

		if (TeamworkServerSetup.isWorkingLogEnabled()) {
			HttpSession session = sessionEvent.getSession();
			Object user = session != null ? session.getAttribute(SESSION_TASIFIER_USER) : null;
			if (user != null) {
				PersistentSession ps = null;
				PersistentTransaction t = null;

				// A transaction is begun and committed here only when the session has none open,
				// so one already in progress is left to its owner; the persistent session is
				// closed in every case.
				try {
					ps = VPServerDesignPersistentManager.instance().getSession();
					if (ps.getTransaction() == null) {
						t = ps.beginTransaction();
					}

					// The logged time estimates the last activity as now minus the idle timeout;
					// for example, an 1800-second interval puts it 1,800,000 ms before now.
					AuditLogService.record(null, (short) 1004, (Integer) user,
							System.currentTimeMillis() - session.getMaxInactiveInterval() * 1000);

					if (t != null) {
						t.commit();
					}
				} catch (PersistentException e) {
					if (t != null) {
						try {
							t.rollback();
						} catch (PersistentException e1) {
							Log2.info(e1);
						}
					}
					Log2.info(e);
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (PersistentException e) {
							Log2.info(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Set by the constructor, so it refers to the most recently constructed listener and stays
	 * null until the container creates one.
	 */
	public static AppContextListener instance; // static instance

	public String getWebInfoPath() {
		return webInfoPath;
	}
}
