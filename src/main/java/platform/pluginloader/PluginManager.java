package platform.pluginloader;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import core.log.Log2;
import platform.debug.DebugModeSetter;
import platform.plugin.PluginRegistry;

/**
 * Loads the plugins of the server: the jars of the plugins folder (WEB-INF/plugins), from which
 * the services of every extension point registered with PluginRegistry are instantiated. Until
 * plugins are loaded there are no services.
 */
public class PluginManager {

	private static final PluginManager INSTANCE = new PluginManager();

	private volatile List<Object> services = Collections.emptyList();

	private PluginManager() {
	}

	public static PluginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the plugin jars of the folder, replacing the services loaded before. A missing folder
	 * means no plugins; a service that fails to load is logged and left out.
	 * 
	 * @param folder the plugins folder; may be null when the web application is not unpacked
	 */
	public synchronized void loadPlugins(String folder) {
		File[] jars = folder == null ? null : new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().toLowerCase().endsWith(".jar");
			}
		});
		if (jars == null || jars.length == 0) {
			services = Collections.emptyList();
			Log2.info("No plugins in " + folder);
			return;
		}
		Arrays.sort(jars);
		URL[] urls = new URL[jars.length];
		try {
			for (int i = 0; i < jars.length; i++) {
				urls[i] = jars[i].toURI().toURL();
			}
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		ClassLoader loader = new URLClassLoader(urls, PluginManager.class.getClassLoader());
		List<Object> loaded = new ArrayList<Object>();
		for (Class<?> extensionPoint : PluginRegistry.getInstance().getExtensionPoints()) {
			try {
				Iterator<?> it = ServiceLoader.load(extensionPoint, loader).iterator();
				while (it.hasNext()) {
					try {
						Object service = it.next();
						loaded.add(service);
						if (DebugModeSetter.isDebugMode()) {
							Log2.info("Plugin service " + service.getClass().getName() + " (" + extensionPoint.getName() + ")");
						}
					} catch (ServiceConfigurationError e) {
						Log2.error(e);
					}
				}
			} catch (ServiceConfigurationError e) {
				Log2.error(e);
			}
		}
		services = Collections.unmodifiableList(loaded);
		Log2.info(jars.length + " plugin jar(s), " + loaded.size() + " service(s) loaded from " + folder);
	}

	/** The services of the loaded plugins, in the order of their extension points. */
	public List<Object> getServices() {
		return services;
	}
}
