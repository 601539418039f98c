/*
 * Merges task changes per milestone id into one pending TaskRefreshTask, appending each task id
 * with its status as matching entries and passing the client id on; the task drops null client
 * ids.
 */
package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TaskRefreshScheduler extends RefreshScheduler<TaskRefreshTask> {

    public TaskRefreshScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    public void scheduleTaskRefresh(int milestoneId, int taskId, short status, String clientId) {
        TaskRefreshTask task = (TaskRefreshTask) super.getOrScheduleTask(milestoneId);
        // One-element arrays keep taskIds and statuses the same length.
        task.addTasks(new int[]{taskId}, new short[]{status});
        task.addClientId(clientId);
    }

    protected TaskRefreshTask createTaskRefresh(int id, int organizationId) {
        return new TaskRefreshTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createTaskRefresh(id, organizationId);
    }
}
