/*
 * Debounces refresh work per id: the first request for an id creates a task and schedules it two
 * seconds out, and later requests arriving before it runs get the same task back and push its
 * start another two seconds later. The task map is guarded by its own lock, and a finished task
 * removes itself through removeTask, so the next request creates a new one. Subclasses supply
 * createTask and cast the returned task to their own type.
 */
package s.refresh;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.project.InstanceConfig;

public abstract class RefreshScheduler<T> {

    private ScheduledThreadPoolExecutor executor;
    private HashMap tasks;

    public RefreshScheduler(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
        this.tasks = new HashMap();
    }

    final public RefreshTask getOrScheduleTask(int id) {
        synchronized (tasks) {
            RefreshTask task = (RefreshTask) tasks.get(id);
            // A running task is not reused: a new one is created and takes its place in the map,
            // so data added now goes into a later run.
            if (task != null && !task.isRunning()) {
                // a pending task is delayed again by two seconds
                boolean removed = false;
                // The delay is reset only if the executor still held the old future; when remove
                // returns false the existing schedule stands and the task is returned unchanged.
                if (task.getFuture() instanceof Runnable) {
                    removed = executor.remove((Runnable) task.getFuture());
                }
                if (removed) {
                    task.setFuture(executor.schedule(task, 2, TimeUnit.SECONDS));
                }
            } else {
                // The organization id current on the calling thread is captured so the task can
                // set it again on the pool thread.
                task = createTask(id, InstanceConfig.getCurrentOrganizationId());
                task.setFuture(executor.schedule(task, 2, TimeUnit.SECONDS));
                tasks.put(id, task);
            }
            return task;
        }
    }

    void removeTask(int id) {
        synchronized (tasks) {
            tasks.remove(id);
        }
    }

    abstract protected RefreshTask createTask(int id, int organizationId);
}
