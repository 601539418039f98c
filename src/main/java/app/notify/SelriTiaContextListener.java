/*
 * Starts the web application when the servlet container brings up the context, and stops its
 * background threads when the context is torn down. Startup registers a service class with the
 * plugin registry, bootstraps the platform and resources, and starts the server runtime with or
 * without the plugins folder depending on the instance mode. It then runs the startup runner and,
 * if authentication is enabled, calls init(). init() starts the two thumbnail threads that
 * contextDestroyed later shuts down, refreshes caches and starts project services. The threads
 * exist only while the Teamwork setup module reports itself configured.
 */
package app.notify;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import app.install.AuthConfig;
import app.install.TeamworkServerSetup;
import app.project.InstanceConfig;
import app.project.ProjectTempFileController;
import app.project.ServiceStartupInitializer;
import app.publish.CacheRefresher;
import app.session.DiagramThumbnailUpdateThread;

import platform.ResourceBundleLoader;
import platform.bootstrap.ApplicationBootstrap;
import platform.config.ServerConfigBuilder;
import platform.config.ServerConfigMode;
import platform.debug.DebugModeSetter;
import core.log.Log2;
import platform.plugin.PluginRegistry;
import platform.pluginloader.PluginManager;
import platform.resource.AdminServiceRegistry;
import platform.resource.ResourceConfigProvider;
import platform.resource.ResourceInitializer;
import platform.runtime.ServerRuntime;
import platform.startup.StartupRunner;

public class SelriTiaContextListener implements ServletContextListener {
    /**
     * Assigned by the constructor, so it holds the most recently constructed listener; being
     * public and static, other code can reach that instance, for example to call init() later.
     */
    public static SelriTiaContextListener _instance;
    private PublisherThumbnailUpdateThread _publisherThumbnailUpdateThread;
    private DiagramThumbnailUpdateThread _keyDiagramThumbnailUpdateThread;

    public SelriTiaContextListener() {
        _instance = this;
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Both threads stay null when init() never ran or the setup module was not configured, so
        // the null checks skip shutdown in that case.
        if (_publisherThumbnailUpdateThread != null) {
            _publisherThumbnailUpdateThread.shutdown();
        }
        if (_keyDiagramThumbnailUpdateThread != null) {
            _keyDiagramThumbnailUpdateThread.shutdown();
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent arg0) {
        // The registry entry is made before ApplicationBootstrap.init() and the runtime start, so
        // those later steps can see it.
        PluginRegistry
                .getInstance()
                .register(AdminServiceRegistry.class);

        ApplicationBootstrap.init();

        ResourceInitializer.init();
        ResourceBundleLoader.initResources(ResourceConfigProvider.getInstance().getResourceConfig());
        DebugModeSetter.setDebugMode(false);

        // mode 2 starts without loading the plugins folder
        if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_EMBEDDED) {
            // A failure while building the configuration or starting the runtime is logged and
            // swallowed, so the startup runner and init() below still run.
            try {
                ServerConfigBuilder scb = new ServerConfigBuilder();
                ServerRuntime.getInstance().start(
                        scb.build(ServerConfigMode.WITHOUT_PLUGINS));
            } catch (Exception e) {
                Log2.error(e);
            }
        } else {
            try {
                // Plugins are loaded from the deployed /WEB-INF/plugins directory before the
                // runtime starts, because the runtime is then built with the WITH_PLUGINS
                // configuration.
                PluginManager.getInstance().loadPlugins(arg0.getServletContext().getRealPath("/WEB-INF/plugins"));

                ServerConfigBuilder scb = new ServerConfigBuilder();
                ServerRuntime.getInstance().start(
                        scb.build(ServerConfigMode.WITH_PLUGINS));
            } catch (Exception e) {
                Log2.error(e);
            }
        }

        // Runs after the runtime start has been attempted in either branch.
        StartupRunner.getInstance().run(1);

        // With authentication disabled none of the work in init() happens, and contextDestroyed
        // then has no threads to stop.
        if (AuthConfig.isEnabled()) {
            init();
        }
    }

    public void init() {

        // Nothing happens until the setup module reports itself configured, so calling init()
        // before setup completes is harmless and it can be called again afterwards.
        if (TeamworkServerSetup.getModule().getConfigured()) {
            // The null checks start each thread at most once, even across repeated init() calls;
            // the refresh, controller and initializer calls below are not guarded and repeat on
            // every call.
            if (_publisherThumbnailUpdateThread == null) {
                _publisherThumbnailUpdateThread = new PublisherThumbnailUpdateThread();
                _publisherThumbnailUpdateThread.start();
            }
            if (_keyDiagramThumbnailUpdateThread == null) {
                _keyDiagramThumbnailUpdateThread = new DiagramThumbnailUpdateThread();
                _keyDiagramThumbnailUpdateThread.start();
            }

            CacheRefresher.getInstance().refresh();
            PublisherStateRefresher.getInstance().refresh();

            ProjectTempFileController.startController();

            ServiceStartupInitializer.init();
        }
    }

}
