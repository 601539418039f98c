/*
 * A worker thread for TimedTask that records success or the thrown error in the shared TaskResult,
 * closes any persistence session open on this thread, then notifies the lock the starter waits on.
 */
package app.project;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import core.log.Log2;

class TimedTaskThread extends Thread {
	@SuppressWarnings("rawtypes")
	final TimedTask task;
	final int orgId;

	final TaskResult result;

	final Object lock;

	TimedTaskThread(TimedTask task, int orgId, TaskResult result, Object lock) {
		super();
		this.task = task;
		this.orgId = orgId;
		this.result = result;
		this.lock = lock;
	}

	@Override
	public void run() {
		try {
			// Copies the starter's organization id into this thread before the task runs.
			InstanceConfig.setCurrentOrganizationId(orgId);
			task.run(task.argument);
			result.setSuccess(true);
		} catch (Throwable t) {
			result.setError(t);
		} finally {
			try {
				// getSession(false) returns only a session that already exists, so null means
				// there is nothing to close.
				PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
				if (session != null) {
					session.close();
				}
			} catch (PersistentException e) {
				Log2.error(e);
			}

		}
		synchronized (lock) {
			lock.notify();
		}
	}
}
