package platform.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.log.Log2;
import platform.config.ServerConfig;
import platform.debug.DebugModeSetter;

/**
 * The running server: the services of the configuration it was started with. It starts once;
 * {@link #stop()} closes the services that are AutoCloseable, the last started first, and lets it
 * start again.
 */
public class ServerRuntime {

	private static final ServerRuntime INSTANCE = new ServerRuntime();

	private ServerConfig config;

	private ServerRuntime() {
	}

	public static ServerRuntime getInstance() {
		return INSTANCE;
	}

	/**
	 * @throws IllegalStateException when it is running already
	 */
	public synchronized void start(ServerConfig config) {
		if (this.config != null) {
			throw new IllegalStateException("The server runtime is running already");
		}
		this.config = config;
		Log2.info("Server runtime started (" + config.getMode() + ", " + config.getServices().size() + " service(s))");
		if (DebugModeSetter.isDebugMode()) {
			for (Object service : config.getServices()) {
				Log2.info("Service " + service.getClass().getName());
			}
		}
	}

	/** The services of the running server, in start order; none when it isn't running. */
	public synchronized List<Object> getServices() {
		return config == null ? Collections.emptyList() : config.getServices();
	}

	/** Closes the services; a failing one is logged and the others are still closed. */
	public synchronized void stop() {
		if (config == null) {
			return;
		}
		List<Object> services = new ArrayList<Object>(config.getServices());
		Collections.reverse(services);
		for (Object service : services) {
			if (service instanceof AutoCloseable) {
				try {
					((AutoCloseable) service).close();
				} catch (Exception e) {
					Log2.error(e);
				}
			}
		}
		config = null;
		Log2.info("Server runtime stopped");
	}
}
