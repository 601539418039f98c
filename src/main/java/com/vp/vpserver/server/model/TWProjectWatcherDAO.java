package com.vp.vpserver.server.model;

import org.orm.PersistentException;

public class TWProjectWatcherDAO {

	/**
	 * Nothing is persisted until the watcher is added to a saved project's
	 * projectWatchers (or saved).
	 */
	public static TWProjectWatcher createTWProjectWatcher() {
		return new com.vp.vpserver.server.model.TWProjectWatcher();
	}

	/** Takes the watcher out of its project's watchers, which would save it again, and deletes it. */
	public static boolean deleteAndDissociate(TWProjectWatcher watcher) throws PersistentException {
		try {
			if (watcher.gettWProject() != null) {
				watcher.gettWProject().projectWatchers.remove(watcher);
			}
			VPServerDesignPersistentManager.instance().deleteObject(watcher);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
