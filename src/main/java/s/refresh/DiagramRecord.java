package s.refresh;

import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

import app.report.RefreshHashService;
import core.log.Log2;

/**
 * The flag refresh of one item, keyed by the id the clients show it under (a task's id): the
 * clients showing it get its new modification time as their hash, or are told to reload it when
 * the refresh is scheduled.
 */
public class DiagramRecord extends RefreshTask {

    final FlagRefreshScheduler owner;

    public DiagramRecord(FlagRefreshScheduler owner, int id, int organizationId) {
        super(owner, id, organizationId);
        this.owner = owner;
    }

    private Set<String> clientIds = new HashSet<String>();

    /**
     * Null is ignored. A single requesting client is left out of the refresh, as it made the
     * change itself.
     */
    public void addClientId(String clientId) {
        if (clientId != null) {
            this.clientIds.add(clientId);
        }
    }

    @Override
    protected void doRefresh() {
        try {
            ServerRefreshHash[] hashes = RefreshHashService.getInstance().getTaskHashes(getId());
            if (hashes.length == 0) {
                return;
            }
            long modifiedAt = 0L;
            if (!isScheduled()) {
                TmTaskCriteria crit = new TmTaskCriteria();
                crit.taskId.eq(getId());
                crit.setProjection(Projections.property("modifiedAt"));
                crit.setMaxResults(1);
                Number mod = (Number) crit.uniqueResult();
                if (mod != null) {
                    modifiedAt = mod.longValue();
                }
            }
            for (ServerRefreshHash hash : hashes) {
                if (clientIds.size() == 1 && clientIds.contains(hash.getClientId())) {
                    continue;
                }
                // With the scheduled flag set, views are told to reload; otherwise they just
                // receive the new modifiedAt as their hash.
                if (isScheduled()) {
                    hash.setTaskReload(true);
                } else {
                    hash.setTaskHash(modifiedAt);
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
