package app.project;

import com.vp.vpserver.server.model.VPOrganization;

import java.io.File;

import app.cache.CacheManager;
import core.log.Log2;
import lib.io.FileCopier;

/**
 * Empties the server's caches when it starts, so nothing derived by an earlier run (possibly of
 * another version) is served: the values kept in memory and the files converted from assets
 * (the "assets-cache" folder of the organization's repository), which are converted anew when
 * next asked for.
 */
public class CacheCleaner {

	private CacheCleaner() {
	}

	public static void clean() {
		CacheManager.getInstance().clear();
		VPOrganization organization = InstanceConfig.getCurrentOrganization();
		if (organization == null || organization.getRepositoryFolder() == null) {
			return;
		}
		File folder = new File(organization.getRepositoryFolder(), "assets-cache");
		if (folder.isDirectory() && !FileCopier.delete(folder)) {
			Log2.warn("Cannot empty the cache folder " + folder.getAbsolutePath());
		}
	}
}
