/*
 * Merges flag refresh requests per diagram id into one pending DiagramRecord through the shared
 * RefreshScheduler debounce, adding each non-null client id and, when bypass is true, setting the
 * record's scheduled flag; a later false never clears a flag an earlier request set.
 */
package s.refresh;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class FlagRefreshScheduler extends RefreshScheduler<DiagramRecord> {

    public FlagRefreshScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    public void scheduleFlagRefresh(int diagramId, String clientId, boolean bypass) {
        DiagramRecord rec = (DiagramRecord) super.getOrScheduleTask(diagramId);
        if (clientId != null) {
            rec.addClientId(clientId);
        }
        if (bypass) {
            rec.setScheduled(bypass);
        }
    }

    protected DiagramRecord createFlagTask(int id, int organizationId) {
        return new DiagramRecord(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createFlagTask(id, organizationId);
    }
}
