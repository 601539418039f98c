package platform.debug;

/**
 * Switches the platform's debug mode, in which the plugin manager and the server runtime report
 * each plugin, service and start-up step they handle. Off until set.
 */
public class DebugModeSetter {

	private static volatile boolean debugMode;

	private DebugModeSetter() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}
}
