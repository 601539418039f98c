package platform.config;

import java.util.ArrayList;
import java.util.List;

import platform.pluginloader.PluginManager;

/**
 * Builds the configuration the server runtime starts with: with plugins, the services
 * PluginManager loaded; without them, none.
 */
public class ServerConfigBuilder {

	public ServerConfig build(ServerConfigMode mode) {
		List<Object> services = new ArrayList<Object>();
		if (mode == ServerConfigMode.WITH_PLUGINS) {
			services.addAll(PluginManager.getInstance().getServices());
		}
		return new ServerConfig(mode, services);
	}
}
