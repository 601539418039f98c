/*
 * Handles changed tasks of one milestone: showings of the milestone and of its project are marked
 * to reload their tasks, the project's milestone lists are reloaded when no task of the milestone
 * with a status other than 4 is left, and every showing of each changed task is cleared. Task ids
 * and their statuses arrive from TaskRefreshScheduler as parallel arrays. When exactly one client
 * asked, that client's milestone and project showings are skipped, but not in the milestone list
 * or task steps.
 */
package s.refresh;

import com.vp.vpserver.server.model.TmMilestone;
import com.vp.vpserver.server.model.TmMilestoneDAO;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.tasks.model.ShowingMilestone;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

import app.report.RefreshHashService;
import core.log.Log2;

public class TaskRefreshTask extends RefreshTask {

    final TaskRefreshScheduler owner;

    public TaskRefreshTask(TaskRefreshScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    /**
     * Parallel arrays: statuses[i] belongs to taskIds[i].
     */
    private int[] taskIds;
    private short[] statuses;

    /**
     * Both arrays grow together, so equal-length arguments keep them aligned: ({5},{1}) then
     * ({6},{4}) gives taskIds {5,6} and statuses {1,4}.
     */
    public void addTasks(int[] taskIds, short[] statuses) {
        if (this.taskIds == null) {
            this.taskIds = taskIds;
            this.statuses = statuses;
        } else {
            int l = this.taskIds.length;
            this.taskIds = Arrays.copyOf(this.taskIds, l + taskIds.length);
            for (int i = 0; i < taskIds.length; i++) {
                this.taskIds[l + i] = taskIds[i];
            }
            this.statuses = Arrays.copyOf(this.statuses, l + statuses.length);
            for (int i = 0; i < statuses.length; i++) {
                this.statuses[l + i] = statuses[i];
            }
        }
    }

    private Set<String> clientIds = new HashSet<String>();

    public void addClientId(String clientId) {
        if (clientId != null) {
            this.clientIds.add(clientId);
        }
    }

    @Override
    public void doRefresh() {
        try {
            ServerRefreshHash[] hashes = RefreshHashService.getInstance().getMilestoneHashes(getId());
            for (ServerRefreshHash hash : hashes) {
                if (clientIds.size() == 1 && clientIds.contains(hash.getClientId())) {
                    // no reloading
                    continue;
                }
                final ShowingMilestone showingMilestone = hash.getShowingMilestone();
                if (showingMilestone != null && showingMilestone.getMilestoneId() == getId()) {
                    // Also flags the active count as changed, so the milestone showing recounts
                    // along with the task reload.
                    hash.setMilestoneTasksReload(true);
                    showingMilestone.setMilestoneTasksActiveCountChanged(true);
                }
            }
            // Stays -1 when no milestone is found, which skips the project step and the check
            // below.
            int projectId = -1;
            TmMilestone milestone = TmMilestoneDAO.loadByMilestoneId(getId());
            if (milestone != null) {
                projectId = milestone.getTwProjectId();
                hashes = RefreshHashService.getInstance().getProjectHashes(projectId, true);
                for (ServerRefreshHash hash : hashes) {
                    if (clientIds.size() == 1 && clientIds.contains(hash.getClientId())) {
                        // no reloading
                        continue;
                    }
                    hash.setProjectTasksReload(true);
                }
            }

            // The check runs if any merged status is not 4: statuses {4,4} skip it, while {4,2}
            // run it.
            boolean checkTaskDeletions = false;
            for (short status : statuses) {
                if (status != 4) {
                    checkTaskDeletions = true;
                    break;
                }
            }
            if (checkTaskDeletions && projectId > 0) { // project > 0 -> milestone exists
                TmTaskCriteria crit = new TmTaskCriteria();
                crit.createMilestoneCriteria().milestoneId.eq(getId());
                // Looks for one task of the milestone with status other than 4; finding none
                // reloads the project's milestone lists for every client, the sole requester
                // included.
                crit.status.ne((short) 4);
                crit.setProjection(Projections.id());
                crit.setMaxResults(1);
                boolean tasksChanged = crit.uniqueResult() != null;

                if (!tasksChanged) {
                    hashes = RefreshHashService.getInstance().getProjectMilestonesHashes(projectId);
                    for (ServerRefreshHash hash : hashes) {
                        hash.setMilestonesReload(true);
                    }
                }
            }

            // Every showing of each changed task drops its ShowingTask and gets hash 0, for all
            // clients.
            for (int taskId : taskIds) {
                ServerRefreshHash[] showingTaskIds = RefreshHashService.getInstance().getTaskHashes(taskId);
                for (ServerRefreshHash showingTaskId : showingTaskIds) {
                    showingTaskId.setShowingTask(null);
                    showingTaskId.setTaskHash(0L);
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
