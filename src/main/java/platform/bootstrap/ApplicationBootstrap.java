package platform.bootstrap;

import platform.runtime.ServerRuntime;

/**
 * Prepares the platform once per JVM, before the server runtime starts: the runtime is stopped
 * (its services closed) when the JVM shuts down. Later calls do nothing.
 */
public class ApplicationBootstrap {

	private static boolean initialized;

	private ApplicationBootstrap() {
	}

	public static synchronized void init() {
		if (initialized) {
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				ServerRuntime.getInstance().stop();
			}
		}, "platform-shutdown"));
		initialized = true;
	}
}
