package app.project;

/**
 * Starts the background services of the server that may only run once it is set up: the daily
 * cleanup of temporary asset files. The start of the web application calls {@link #init()} each
 * time the setup completes, so the services are started on the first call only.
 */
public class ServiceStartupInitializer {

	private static boolean started;

	private ServiceStartupInitializer() {
	}

	public static synchronized void init() {
		if (started) {
			return;
		}
		started = true;
		new TempAssetCleaner().start();
	}
}
