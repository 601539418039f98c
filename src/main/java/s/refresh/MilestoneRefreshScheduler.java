/*
 * Merges refresh requests per milestone id into one pending MilestoneRefreshTask, collecting each
 * non-null client id and every task id; the task ids later decide whether the milestone still
 * holds other open tasks.
 */
package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MilestoneRefreshScheduler extends RefreshScheduler<MilestoneRefreshTask> {

    public MilestoneRefreshScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    public void scheduleMilestoneRefresh(int milestoneId, String clientId, int taskId) {
        MilestoneRefreshTask task = (MilestoneRefreshTask) super.getOrScheduleTask(milestoneId);
        if (clientId != null) {
            task.addClientId(clientId);
        }
        task.addTaskId(taskId);
    }

    protected MilestoneRefreshTask createMilestoneTask(int id, int organizationId) {
        return new MilestoneRefreshTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createMilestoneTask(id, organizationId);
    }
}
