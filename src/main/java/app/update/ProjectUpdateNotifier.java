package app.update;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.report.MilestoneCriteriaFactory;
import app.report.ProjectTaskScheduler;
import core.log.Log2;

/**
 * Tells the task (Tasifier) clients of a project's members, on a thread of its own, that the
 * project's Tasifier was turned on or off, so that their project lists reload.
 */
public class ProjectUpdateNotifier {

	private static final ProjectUpdateNotifier INSTANCE = new ProjectUpdateNotifier();

	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "project-update-notifier");
		thread.setDaemon(true);
		return thread;
	});

	private ProjectUpdateNotifier() {
	}

	public static ProjectUpdateNotifier getInstance() {
		return INSTANCE;
	}

	/** The project of that id, of the current organization, was updated. */
	public void notifyUpdated(final String projectTwId) {
		final int orgId = InstanceConfig.getCurrentOrganizationId();
		executor.execute(() -> notifyMembers(orgId, projectTwId));
	}

	/** Stops at once; updates not yet told are dropped. */
	public void stop() {
		executor.shutdownNow();
	}

	private static void notifyMembers(int orgId, String projectTwId) {
		try {
			InstanceConfig.setCurrentOrganizationId(orgId);
			TWProject project = TWProjectDAO.loadByTwId(projectTwId);
			if (project != null) {
				Integer[] projectIds = { Integer.valueOf(project.getProjectId()) };
				for (VPUserInfo info : new MilestoneCriteriaFactory(project.getProjectId(), null).listUserInfos(true, null, null)) {
					new ProjectTaskScheduler(info.getUserInfoId(), null).schedule(projectIds);
				}
			}
		} catch (PersistentException | RuntimeException e) {
			Log2.error(e);
		} finally {
			// the session of this thread
			try {
				PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
				if (session != null) {
					session.close();
				}
			} catch (PersistentException e) {
				Log2.warn(e);
			}
		}
	}
}
