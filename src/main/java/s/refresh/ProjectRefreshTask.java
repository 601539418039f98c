/*
 * Refreshes one project after its milestones change: the project's milestone list showings are
 * marked for reload, and every showing of each given milestone is cleared together with its hash.
 * Milestone and client ids are merged in before the run. A showing of the sole requesting client
 * is skipped only in the milestone list step.
 */
package s.refresh;

import com.vp.vpserver.server.tasks.model.ServerRefreshHash;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.report.RefreshHashService;
import core.log.Log2;

public class ProjectRefreshTask extends RefreshTask {

    final ProjectRefreshScheduler owner;

    public ProjectRefreshTask(ProjectRefreshScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    private int[] milestoneIds;

    /**
     * Appends rather than replaces: {1,2} then {3} gives {1,2,3}, duplicates kept; the first array
     * is stored as passed.
     */
    public void addMilestoneIds(int[] milestoneIds) {
        if (this.milestoneIds == null) {
            this.milestoneIds = milestoneIds;
        } else {
            int l = this.milestoneIds.length;
            this.milestoneIds = Arrays.copyOf(this.milestoneIds, l + milestoneIds.length);
            for (int i = 0; i < milestoneIds.length; i++) {
                this.milestoneIds[l + i] = milestoneIds[i];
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
    protected void doRefresh() {
        try {
            ServerRefreshHash[] hashes = RefreshHashService.getInstance().getProjectMilestonesHashes(getId());
            for (ServerRefreshHash hash : hashes) {
                // With exactly one requesting client, that client's showings keep their milestone
                // lists; with none or several, all are reloaded.
                if (clientIds.size() == 1 && clientIds.contains(hash.getClientId())) {
                    // no reloading of milestones
                    continue;
                } else {
                    hash.setMilestonesReload(true);
                }
            }

            // reset the showing state of the given milestones
            for (int milestoneId : milestoneIds) {
                ServerRefreshHash[] milestoneHashes = RefreshHashService.getInstance().getMilestoneHashes(milestoneId);
                for (ServerRefreshHash hash : milestoneHashes) {
                    // Each showing of the milestone loses its ShowingMilestone and gets hash 0,
                    // for every client including a sole requester.
                    hash.setShowingMilestone(null, false);
                    hash.setMilestoneHash(0L);
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
