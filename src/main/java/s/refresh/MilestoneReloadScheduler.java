/*
 * Merges reload requests per milestone id into one pending MilestoneReloadTask; reloadAll stays on
 * once any request sets it, and every filter change, null included, is passed to the task, which
 * folds them into one net change.
 */
package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MilestoneReloadScheduler extends RefreshScheduler<MilestoneReloadTask> {

    public MilestoneReloadScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    public void scheduleReload(int milestoneId, ValueChange<Short> filter, boolean reloadAll) {
        MilestoneReloadTask task = (MilestoneReloadTask) super.getOrScheduleTask(milestoneId);
        if (reloadAll) {
            task.setReloadAll(true);
        }
        task.addFilter(filter);
    }

    protected MilestoneReloadTask createReloadTask(int id, int organizationId) {
        return new MilestoneReloadTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createReloadTask(id, organizationId);
    }
}
