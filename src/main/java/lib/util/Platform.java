package lib.util;

import java.util.Locale;

/**
 * The operating system the server runs on, as the JVM's os.name tells it.
 */
public class Platform {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private Platform() {
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	/** macOS, named "Mac OS X" by older JVMs. */
	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}
}
