/*
 * Refreshes the showings of one milestone and its project after some of its tasks change, then
 * asks for the project's milestone lists to be reloaded when no task other than the requested ones
 * is left open in the milestone. Client and task ids are merged in by MilestoneRefreshScheduler
 * before the run and read once by doRefresh. Hashes come from the MilestoneHashScheduler queries,
 * and any failure aborts the remaining steps and is logged.
 */
package s.refresh;

import com.vp.vpserver.server.model.TmMilestoneDAO;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.tasks.model.ShowingMilestone;
import com.vp.vpserver.server.tasks.model.ShowingProject;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import app.report.RefreshHashService;
import core.log.Log2;

public class MilestoneRefreshTask extends RefreshTask {

    final MilestoneRefreshScheduler owner;

    public MilestoneRefreshTask(MilestoneRefreshScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    private Set<String> clientIds = new HashSet<String>();

    public void addClientId(String clientId) {
        this.clientIds.add(clientId);
    }
    private Set<Integer> taskIds = new HashSet<Integer>();

    public void addTaskId(int taskId) {
        this.taskIds.add(taskId);
    }

    @Override
    protected void doRefresh() {
        try {
            boolean moreClients = clientIds.size() > 1;
            ServerRefreshHash[] hashes = RefreshHashService.getInstance().getMilestoneHashes(getId());
            for (ServerRefreshHash hash : hashes) {
                final ShowingMilestone showingMilestone = hash.getShowingMilestone();
                if (showingMilestone != null && showingMilestone.getMilestoneId() == getId()) {
                    hash.setMilestoneTasksHash(MilestoneHashScheduler.milestoneLastModified(showingMilestone, null));
                    // Unlike MilestoneHashTask, the active count flag is raised without forceCount
                    // and the closed count flag is left alone; with one client, only other
                    // clients' showings are flagged.
                    if (moreClients || !clientIds.contains(hash.getClientId())) {
                        showingMilestone.setMilestoneTasksActiveCountChanged(true);
                    }
                }
            }
            int projectId = TmMilestoneDAO.loadByMilestoneId(getId()).getTwProjectId();
            hashes = RefreshHashService.getInstance().getProjectHashes(projectId, true);
            for (ServerRefreshHash hash : hashes) {
                final ShowingProject showingProject = hash.getShowingProject();
                if (showingProject != null) {
                    hash.setProjectTasksHash(MilestoneHashScheduler.projectLastModified(projectId, showingProject));
                }
            }

            TmTaskCriteria crit = new TmTaskCriteria();
            crit.createMilestoneCriteria().milestoneId.eq(getId());
            // Looks for any task of the milestone outside the requested ones whose status is not
            // 4; setMaxResults(1) turns this into an existence check.
            crit.add(Restrictions.not(Restrictions.in("taskId", taskIds)));
            crit.status.ne((short) 4);
            crit.setProjection(Projections.id());
            crit.setMaxResults(1);
            // Example: requested tasks {7}; if 7 is the milestone's only task with status other
            // than 4, nothing is found and tasksChanged is false.
            boolean tasksChanged = crit.uniqueResult() != null;

            if (!tasksChanged) {
                hashes = RefreshHashService.getInstance().getProjectMilestonesHashes(projectId);
                for (ServerRefreshHash hash : hashes) {
                    // With exactly one requesting client, that client's milestone list showings
                    // are skipped; all others are marked for reload.
                    if (clientIds.size() == 1 && clientIds.contains(hash.getClientId())) {
                        // no reloading of milestones
                        continue;
                    } else {
                        hash.setMilestonesReload(true);
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
