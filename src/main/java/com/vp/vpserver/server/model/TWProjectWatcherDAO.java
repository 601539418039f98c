package com.vp.vpserver.server.model;

public class TWProjectWatcherDAO {

	/**
	 * Nothing is persisted until the watcher is added to a saved project's
	 * projectWatchers (or saved).
	 */
	public static TWProjectWatcher createTWProjectWatcher() {
		return new com.vp.vpserver.server.model.TWProjectWatcher();
	}
}
