/*
 * Pushes a changed milestone to its showings: each milestone showing is either marked for reload
 * or given the milestone's modifiedAt as its hash, and task showings of the milestone are marked
 * for reload. With reloadAll it also updates the project's milestone list showings and, when the
 * net filter change appears in TasifierSync.getTaskReloadChanges, marks every showing task of this
 * milestone for reload. The scheduled flag from RefreshTask chooses reload over hash in both
 * places.
 */
package s.refresh;

import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.tasks.model.ShowingTask;

import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.Projections;

import app.report.RefreshHashService;
import app.report.TasifierSync;
import core.log.Log2;

public class MilestoneReloadTask extends RefreshTask {

    final MilestoneReloadScheduler owner;

    public MilestoneReloadTask(MilestoneReloadScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    private boolean reloadAll;

    public void setReloadAll(boolean reloadAll) {
        this.reloadAll = reloadAll;
    }
    private ValueChange<Short> filter;

    /**
     * Folds successive changes into one net change: 1→2 then 2→3 gives 1→3, while 1→2 then 2→1
     * gives null, meaning no change; a null nextFilter leaves the collected change as it is.
     */
    public void addFilter(ValueChange<Short> nextFilter) {
        if (filter == null) {
            filter = nextFilter;
        } else {
            if (nextFilter != null) {
                // a change back to the first value cancels the collected change
                if (Objects.equals(nextFilter.getNewValue(), filter.getOldValue())) {
                    filter = null;
                } else {
                    // The first stored ValueChange object is updated in place, so the instance its
                    // caller passed changes too.
                    filter.setNewValue(nextFilter.getNewValue());
                }
            }
        }
    }

    @Override
    protected void doRefresh() {
        try {
            TmMilestoneCriteria crit = new TmMilestoneCriteria();
            crit.milestoneId.eq(getId());

            crit.setProjection(Projections.projectionList().add(Projections.property("modifiedAt")).add(Projections.property("twProjectId")));
            // One row of modifiedAt and twProjectId; null means no milestone matched, and nothing
            // is done.
            Object[] mod = (Object[]) crit.uniqueResult();
            if (mod != null) {
                Number modAt = (Number) mod[0];
                // A null modifiedAt skips only the milestone and task showings; the reloadAll step
                // below still runs.
                if (modAt != null) {
                    long hash = modAt.longValue();
                    ServerRefreshHash[] hashes = RefreshHashService.getInstance().getMilestoneHashes(getId());
                    if (hashes.length != 0) {
                        for (ServerRefreshHash h : hashes) {
                            // isScheduled is the same for every showing, so all of them are either
                            // marked for reload or all given the hash.
                            if (isScheduled()) {
                                h.setMilestoneReload(true);
                            } else {
                                h.setMilestoneHash(hash);
                            }
                        }
                    }
                    hashes = RefreshHashService.getInstance().getTaskMilestoneHashes(getId());
                    for (ServerRefreshHash h : hashes) {
                        h.setTaskMilestoneReload(true);
                    }
                }
                if (reloadAll) {
                    int projectId = ((Number) mod[1]).intValue();
                    crit = new TmMilestoneCriteria();
                    crit.twProjectId.eq(projectId);
                    // The project's milestone list hash is the latest modifiedAt over all of its
                    // milestones.
                    crit.setProjection(Projections.max("modifiedAt"));
                    modAt = (Number) crit.uniqueResult();
                    if (modAt != null) {
                        long hash = modAt.longValue();
                        ServerRefreshHash[] hashes = RefreshHashService.getInstance().getProjectMilestonesHashes(projectId);
                        for (ServerRefreshHash h : hashes) {
                            if (isScheduled()) {
                                h.setMilestonesReload(true);
                            } else {
                                h.setMilestonesHash(hash);
                            }
                        }
                    }
                    if (filter != null) {
                        // Only filter changes found in TasifierSync.getTaskReloadChanges lead to
                        // task reloads; a cancelled change, now null, never does.
                        if (TasifierSync.getTaskReloadChanges().contains(filter)) {
                            TmTaskCriteria crit2 = new TmTaskCriteria();
                            crit2.createMilestoneCriteria().milestoneId.eq(getId());
                            crit2.setProjection(Projections.property("taskId"));
                            // All task ids of the milestone, whatever their status; each showing
                            // task is then matched against this list with a linear contains.
                            List<Integer> taskIds = crit2.list();

                            ServerRefreshHash[] showings = RefreshHashService.getInstance().getShowingTaskHashes();
                            for (ServerRefreshHash showingHash : showings) {
                                ShowingTask st = showingHash.getShowingTask();
                                if (st != null) {
                                    if (taskIds.contains(st.getTaskId())) {
                                        showingHash.setTaskReload(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
