/*
 * Base of every refresh job: a Runnable that RefreshScheduler delays and may reschedule, holding
 * its id, the caller's organization id, its future and a scheduled flag. run marks the task
 * running so the scheduler stops reusing it, restores the organization id on the pool thread,
 * calls doRefresh, removes itself from its owner and messages the clients collected with
 * addRefreshClientId. The worker thread's persistent session is closed in a finally block, whether
 * or not the refresh threw.
 */
package s.refresh;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.messaging.ClientMessenger;
import app.project.InstanceConfig;
import core.log.Log2;

public abstract class RefreshTask implements Runnable {

    private int id;
    private int organizationId;
    private ScheduledFuture<?> future;
    private boolean scheduled;
    /**
     * Separate from the clientIds sets of subclasses; only ids added through addRefreshClientId
     * receive the refresh message.
     */
    private List<String> clientIds = new ArrayList<>();
    private boolean running = false;

    final RefreshScheduler owner;

    public RefreshTask(RefreshScheduler owner, int id, int organizationId) {
        this.owner = owner;
        this.id = id;
        this.organizationId = organizationId;
    }

    public int getId() {
        return id;
    }

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Null ids are ignored and duplicates kept out, so each client gets one message.
     */
    public void addRefreshClientId(String clientId) {
        if (clientId != null) {
            if (!this.clientIds.contains(clientId)) {
                this.clientIds.add(clientId);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    final public void run() {
        // Set before any work so getOrScheduleTask stops handing this task out; nothing in this
        // class ever clears it.
        this.running = true;
        try {
            InstanceConfig.setCurrentOrganizationId(organizationId);
            doRefresh();
            // Reached only when doRefresh returns normally; a thrown exception skips removal and
            // the messages, but the session is still closed.
            owner.removeTask(id);
            // tell the collected clients to refresh
            for (String clientId : clientIds) {
                ClientMessenger.send(clientId, "refresh", null);
            }
        } finally {
            // close the persistent session used by this worker thread
            try {
                PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
                // A null session means there is nothing to close on this thread.
                if (session != null) {
                    session.close();
                }
            } catch (PersistentException ex) {
                Log2.warn(ex);
            }
        }
    }

    protected abstract void doRefresh();
}
