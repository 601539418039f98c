package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ProfileRefreshScheduler extends RefreshScheduler<ProfileRefreshTask> {

    public ProfileRefreshScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    /**
     * Keyed by user id. The largest timestamp across merged requests is kept; null clients are
     * skipped here because addClientId accepts null.
     *
     * @return the task, scheduled or merged into
     */
    public ProfileRefreshTask scheduleProfileRefresh(int userId, long latestMilestoneModifiedAt, String clientId) {
        ProfileRefreshTask task = (ProfileRefreshTask) super.getOrScheduleTask(userId);
        task.updateLatestTime(latestMilestoneModifiedAt);
        if (clientId != null) {
            task.addClientId(clientId);
        }
        return task;
    }

    protected ProfileRefreshTask createProfileTask(int id, int organizationId) {
        return new ProfileRefreshTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createProfileTask(id, organizationId);
    }
}
