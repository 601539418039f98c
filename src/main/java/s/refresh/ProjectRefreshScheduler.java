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

    protected ProjectRefreshTask createProjectTask(int id, int organizationId) {
        return new ProjectRefreshTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createProjectTask(id, organizationId);
    }
}
