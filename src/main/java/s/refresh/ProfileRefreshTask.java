/*
 * Refreshes everything shown for one user: the user's profile showings are flagged as changed,
 * then every non-deleted project from ProjectTaskScheduler.createUserProjectCriteria is refreshed
 * through RefreshHashService.refreshProject with the latest timestamp merged in by the scheduler.
 * When exactly one client asked, that client's own profile showings are skipped and its id is
 * passed on to each project refresh; otherwise null is passed and no client is skipped.
 */
package s.refresh;

import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Projections;

import app.report.ProjectTaskScheduler;
import app.report.RefreshHashService;
import core.log.Log2;

public class ProfileRefreshTask extends RefreshTask {

    final ProfileRefreshScheduler owner;

    public ProfileRefreshTask(ProfileRefreshScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }
    private long latestTime;

    /**
     * Keeps the maximum: 100, then 80, then 120 leaves 120; the field starts at 0, so non-positive
     * values never replace it.
     */
    public void updateLatestTime(long latestMilestoneModifiedAt) {
        if (latestMilestoneModifiedAt > this.latestTime) {
            this.latestTime = latestMilestoneModifiedAt;
        }
    }

    private Set<String> clientIds = new HashSet<String>();

    public void addClientId(String clientId) {
        this.clientIds.add(clientId);
    }

    @Override
    protected void doRefresh() {
        try {
            String clientId = null;
            // A single requesting client is singled out; with none or several, clientId stays
            // null.
            if (clientIds.size() == 1) {
                clientId = clientIds.iterator().next();
            }
            ServerRefreshHash[] showings = RefreshHashService.getInstance().getProfileHashes(getId());
            if (showings.length != 0) {
                for (ServerRefreshHash showing : showings) {
                    // Example: clients {A} flags every showing but A's, while clients {A,B} or
                    // none flags them all.
                    if (clientId == null || !showing.getClientId().equals(clientId)) {
                        showing.setProfileChanged(true);
                    }
                }
            }

            TWProjectCriteria crit = ProjectTaskScheduler.createUserProjectCriteria(getId());
            crit.Deleted.eq(false);
            crit.setProjection(Projections.property("projectId"));
            List<Integer> projectIds = crit.list();
            for (int projectId : projectIds) {
                // The same merged latestTime and client id go to every project of the user.
                RefreshHashService.getInstance().refreshProject(projectId, latestTime, clientId);
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
