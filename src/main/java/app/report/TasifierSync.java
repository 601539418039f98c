package app.report;

import com.vp.vpserver.server.model.VPUserInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.orm.PersistentException;

import s.refresh.ValueChange;

/**
 * Keeps the task (Tasifier) clients in step with changes of a project's Tasifier.
 */
public class TasifierSync {

	/** Status of a closed task; closed tasks are hidden unless a view shows them. */
	private static final short CLOSED = 4;
	/** The statuses a task has before it is closed. */
	private static final short[] OPEN_STATUSES = { 0, 1, 2, 3 };

	private static final Set<ValueChange<Short>> TASK_RELOAD_CHANGES;
	static {
		Set<ValueChange<Short>> changes = new HashSet<ValueChange<Short>>();
		for (short status : OPEN_STATUSES) {
			changes.add(new ValueChange<Short>(status, CLOSED));
			changes.add(new ValueChange<Short>(CLOSED, status));
		}
		TASK_RELOAD_CHANGES = Collections.unmodifiableSet(changes);
	}

	private TasifierSync() {
	}

	/**
	 * The status changes of a task after which the views of its milestone's tasks reload: closing
	 * and reopening, which hide and show the task.
	 */
	public static Set<ValueChange<Short>> getTaskReloadChanges() {
		return TASK_RELOAD_CHANGES;
	}

	/**
	 * Tells the members of the project, of the current organization orgId, that its Tasifier was
	 * turned on at that time: their project lists and the project's milestone lists reload.
	 *
	 * @param projectId the project's projectId
	 */
	public static void enable(int projectId, int orgId, long time) throws PersistentException {
		RefreshHashService.getInstance().refreshProject(projectId, time, null);
		Integer[] projectIds = { Integer.valueOf(projectId) };
		for (VPUserInfo info : new MilestoneCriteriaFactory(projectId, null).listUserInfos(true, null, null)) {
			new ProjectTaskScheduler(info.getUserInfoId(), null).schedule(projectIds);
		}
	}
}
