package platform.config;

import java.util.Collections;
import java.util.List;

/**
 * What the server runtime starts: its mode and the services it runs, fixed when built by
 * ServerConfigBuilder.
 */
public class ServerConfig {

	private final ServerConfigMode mode;
	private final List<Object> services;

	ServerConfig(ServerConfigMode mode, List<Object> services) {
		this.mode = mode;
		this.services = Collections.unmodifiableList(services);
	}

	public ServerConfigMode getMode() {
		return mode;
	}

	/** The services to run, in start order. */
	public List<Object> getServices() {
		return services;
	}
}
