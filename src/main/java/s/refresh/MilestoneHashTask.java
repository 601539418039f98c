/*
 * Runs one merged milestone hash refresh: it recomputes the tasks hash of each showing still on
 * the milestone, the tasks hash of each showing of its project, and then the hash of every showing
 * of each requested task. MilestoneHashScheduler fills taskIds, clientIds and forceCount before
 * the scheduled run, and doRefresh reads them once. The milestone and project steps share one try
 * block and the task step has its own, so a failure in the first part is logged without stopping
 * the task hashes.
 */
package s.refresh;

import com.vp.vpserver.server.model.TmMilestoneDAO;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.tasks.model.ShowingMilestone;
import com.vp.vpserver.server.tasks.model.ShowingProject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

import app.report.RefreshHashService;
import core.log.Log2;

public class MilestoneHashTask extends RefreshTask {

    final MilestoneHashScheduler owner;

    public MilestoneHashTask(MilestoneHashScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    private int[] taskIds;

    /**
     * Appends rather than replaces: {1,2} then {3} gives {1,2,3}, duplicates kept; the first array
     * is stored as passed, and later calls need a non-null argument, which MilestoneHashScheduler
     * ensures.
     */
    public void addTaskIds(int[] taskIds) {
        if (this.taskIds == null) {
            this.taskIds = taskIds;
        } else {
            int l = this.taskIds.length;
            this.taskIds = Arrays.copyOf(this.taskIds, l + taskIds.length);
            for (int i = 0; i < taskIds.length; i++) {
                this.taskIds[l + i] = taskIds[i];
            }
        }
    }
    /**
     * Clients that asked for this refresh; with forceCount it decides which milestone showings get
     * their count flags raised.
     */
    private Set<String> clientIds = new HashSet<String>();

    public void addClientId(String clientId) {
        this.clientIds.add(clientId);
    }
    private boolean forceCount;

    public void setForceCount(boolean f) {
        this.forceCount = f;
    }

    @Override
    protected void doRefresh() {
        try {
            // With two or more requesting clients every matching showing is flagged; with one,
            // only other clients' showings are.
            boolean moreClients = clientIds.size() > 1;
            ServerRefreshHash[] hashes = RefreshHashService.getInstance().getMilestoneHashes(getId());
            for (ServerRefreshHash hash : hashes) {
                final ShowingMilestone showingMilestone = hash.getShowingMilestone();
                // Only showings still pointing at this milestone are updated, with the latest
                // modifiedAt of the tasks they show and no task excluded.
                if (showingMilestone != null && showingMilestone.getMilestoneId() == getId()) {
                    hash.setMilestoneTasksHash(MilestoneHashScheduler.milestoneLastModified(showingMilestone, null));
                    // Example with forceCount on: clients {A} flags B's showing but not A's,
                    // clients {A,B} flags both, and no clients flags every showing since contains
                    // is false.
                    if (forceCount && (moreClients || !clientIds.contains(hash.getClientId()))) {
                        showingMilestone.setMilestoneTasksActiveCountChanged(true);
                        showingMilestone.setMilestoneTasksClosedCountChanged(true);
                    }
                }
            }
            // A failure from here on jumps to the catch below, skipping the project hashes but not
            // the task step.
            int projectId = TmMilestoneDAO.loadByMilestoneId(getId()).getTwProjectId();
            hashes = RefreshHashService.getInstance().getProjectHashes(projectId, true);
            for (ServerRefreshHash hash : hashes) {
                final ShowingProject showingProject = hash.getShowingProject();
                if (showingProject != null) {
                    // Computed per showing, since each ShowingProject carries its own row limit
                    // and settings.
                    hash.setProjectTasksHash(MilestoneHashScheduler.projectLastModified(projectId, showingProject));
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }

        if (taskIds != null) {
            try {
                TmTaskCriteria crit = new TmTaskCriteria();
                crit.createMilestoneCriteria().milestoneId.eq(getId());
                // The milestone condition keeps tasks no longer in this milestone out, so their
                // showings keep their old hash.
                crit.taskId.in(taskIds);
                crit.setProjection(Projections.projectionList().add(Projections.property("taskId")).add(Projections.property("modifiedAt")));
                // one row (taskId, modifiedAt) per task
                Object[] mods = crit.list().toArray();
                // Each row is an Object[] of taskId and modifiedAt, in projection order; every
                // showing of that task gets the task's modifiedAt as its hash.
                for (Object m : mods) {
                    Object[] mm = (Object[]) m;
                    int taskId = ((Number) mm[0]).intValue();
                    long modified = ((Number) mm[1]).longValue();
                    ServerRefreshHash[] showingTaskIds = RefreshHashService.getInstance().getTaskHashes(taskId);
                    if (showingTaskIds.length != 0) {
                        for (ServerRefreshHash showingTaskId : showingTaskIds) {
                            showingTaskId.setTaskHash(modified);
                        }
                    }
                }
            } catch (Exception e) {
                Log2.error(e);
            }
        }
    }
}
