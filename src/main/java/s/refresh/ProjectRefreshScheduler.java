package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ProjectRefreshScheduler extends RefreshScheduler<ProjectRefreshTask> {

    public ProjectRefreshScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    /**
     * Keyed by project id. The milestone ids of merged requests are collected, and a null client
     * is skipped.
     */
    public void scheduleProjectRefresh(int projectId, int[] milestoneIds, String clientId) {
        ProjectRefreshTask task = (ProjectRefreshTask) super.getOrScheduleTask(projectId);
        task.addMilestoneIds(milestoneIds);
        task.addClientId(clientId);
    }

    protected ProjectRefreshTask createProjectTask(int id, int userId) {
        return new ProjectRefreshTask(this, id, userId);
    }

    @Override
    protected RefreshTask createTask(int id, int userId) {
        return createProjectTask(id, userId);
    }
}
