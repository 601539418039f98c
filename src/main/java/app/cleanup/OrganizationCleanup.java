package app.cleanup;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import core.log.Log2;

/**
 * Deletes the data of the current organization: the rows of every entity that belong to it by
 * their orgId. The organization's own record and its files are left to the caller.
 */
public class OrganizationCleanup {

	private OrganizationCleanup() {
	}

	/** Runs in the current session's transaction, or in one of its own when none is active. */
	public static void run() throws PersistentException {
		int orgId = InstanceConfig.getCurrentOrganizationId();
		try {
			int count = EntityDeleter.delete(VPServerDesignPersistentManager.instance().getSession().getHibernateSession(), "orgId",
					Integer.valueOf(orgId), name -> true);
			Log2.info("Deleted " + count + " rows of organization #" + orgId);
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}
}
