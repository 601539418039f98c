package app.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's cache of values derived from projects, emptied when imported projects change them
 * and when the application stops.
 */
public class CacheManager {

	private static final CacheManager INSTANCE = new CacheManager();

	private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return INSTANCE;
	}

	/** Forgets all cached values. */
	public void clear() {
		values.clear();
	}
}
