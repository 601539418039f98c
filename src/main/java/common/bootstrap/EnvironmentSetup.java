package common.bootstrap;

/**
 * Prepares the JVM for the server before anything else starts: the server draws diagram images
 * and thumbnails without a display, so AWT runs headless unless the start command chose
 * otherwise. Applied once; later calls do nothing.
 */
public class EnvironmentSetup {

	private static final EnvironmentSetup INSTANCE = new EnvironmentSetup();

	private boolean applied;

	private EnvironmentSetup() {
	}

	public static EnvironmentSetup getInstance() {
		return INSTANCE;
	}

	public synchronized void apply() {
		if (applied) {
			return;
		}
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		applied = true;
	}
}
