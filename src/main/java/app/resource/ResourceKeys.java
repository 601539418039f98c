package app.resource;

import java.io.File;

/**
 * Keys under which the per-thread resources of background work are kept: the default key, and
 * the key of a named resource such as a folder (given by its path).
 */
public class ResourceKeys {

	private static final String DEFAULT_KEY = "default";

	private ResourceKeys() {
	}

	/** The key of the server's default resources. */
	public static String defaultKey() {
		return DEFAULT_KEY;
	}

	/**
	 * @return the key of the named resource: the name trimmed, with file separators as '/' so one
	 * folder always gets one key; the default key for a missing or blank name
	 */
	public static String keyFor(String name) {
		if (name == null || name.trim().isEmpty()) {
			return DEFAULT_KEY;
		}
		String key = name.trim().replace(File.separatorChar, '/');
		while (key.length() > 1 && key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		}
		return key;
	}
}
