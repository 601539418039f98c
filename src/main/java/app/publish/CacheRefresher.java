package app.publish;

import app.cache.CacheManager;

/**
 * Drops the cached values derived from stored data once that data changed, so they are derived
 * anew on their next use.
 */
public class CacheRefresher {

	private static final CacheRefresher INSTANCE = new CacheRefresher();

	private CacheRefresher() {
	}

	public static CacheRefresher getInstance() {
		return INSTANCE;
	}

	/** Drops every cached value, e.g. after an organization was restored. */
	public void refresh() {
		CacheManager.getInstance().clear();
	}

	/**
	 * Drops the values derived from the map. The cache is not keyed by map, so this drops them
	 * all.
	 */
	public void refresh(int mapId) {
		CacheManager.getInstance().clear();
	}
}
