package platform.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension points of the server: the service types that plugins may provide. A plugin
 * provides one by naming its implementing class in META-INF/services/&lt;extension point's class
 * name&gt; of its jar; PluginManager loads those of the registered extension points only.
 */
public class PluginRegistry {

	private static final PluginRegistry INSTANCE = new PluginRegistry();

	private final List<Class<?>> extensionPoints = new ArrayList<Class<?>>();

	private PluginRegistry() {
	}

	public static PluginRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds an extension point; one already registered is kept once. */
	public synchronized void register(Class<?> extensionPoint) {
		if (!extensionPoints.contains(extensionPoint)) {
			extensionPoints.add(extensionPoint);
		}
	}

	/** The extension points in the order they were registered. */
	public synchronized List<Class<?>> getExtensionPoints() {
		return new ArrayList<Class<?>>(extensionPoints);
	}
}
