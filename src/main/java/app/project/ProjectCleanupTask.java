/*
 * Deletes temporary projects (status 1) that are older than three days, all in one transaction,
 * and implements Runnable so it can be scheduled.
 */
package app.project;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.scrum.rest.ScProjectResource;

import java.util.List;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import core.log.Log2;

public class ProjectCleanupTask implements Runnable {

	@Override
	public void run() {
		cleanExpiredProjects();
	}

	/**
	 * - delete temp projects older than 3 days (86400000 * 3)
	 */
	public static void cleanExpiredProjects() {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			PersistentTransaction tx = session.beginTransaction();
			try {
				@SuppressWarnings("unchecked")
				List<TWProject> tempProjs = session.createQuery(
						"from " + TWProject.class.getName() + " where " + "status" + " = 1").list();
				for (TWProject proj : tempProjs) {
					// Three days is 259,200,000 ms; a project created 72 hours and one millisecond
					// ago qualifies.
					if (System.currentTimeMillis() - proj.getDateTime().getTime() > 86400000L * 3) {
						// Set organization
						InstanceConfig.getInstance();
						// Each deletion runs under that project's own organization, and the last
						// one set stays current afterwards.
						InstanceConfig.setCurrentOrganizationId(proj.getOrgId());
						ScProjectResource.deleteTempProjectImpl(proj);
					}
				}
				// Commits only after all deletions; the session is closed either way.
				tx.commit();
			} finally {
				session.close();
			}
		} catch (PersistentException e) {
			Log2.error(e);
		}
	}

}
