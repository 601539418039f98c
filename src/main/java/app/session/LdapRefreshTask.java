/*
 * Background thread that repeatedly calls DiagramLookup.syncUsers once the lookup is ready and the
 * module's refresh period has passed. Each pass computes the due time from the module's last
 * refresh time and period, then waits on its own monitor until that time or until requestRefresh
 * or stopTask notifies it. After each sync it closes the persistent session, outside the monitor.
 * Both notifiers set their flag before notifying, so a request that arrives while the loop is not
 * waiting is still seen on the next pass.
 */
package app.session;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.util.Calendar;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.install.TeamworkServerSetup;
import app.resource.ResourceKeys;
import app.user.DiagramLookup;
import core.log.Log2;

public class LdapRefreshTask extends Thread
{
    private final String ldapKey;
    private boolean stopped;
    private long nextRefreshTime;
    private boolean refreshRequested;

    public LdapRefreshTask(String ldapKey)
    {
        this.ldapKey = ldapKey;
    }

    /**
     * Adds one day, seven days or one calendar month to the last refresh time. For example, period
     * 1 with last refresh T gives T plus 7 days. It throws through getTeamworkModule when the
     * module is absent or unconfigured, and nothing in run catches that.
     */
    protected long getNextRefreshTime()
    {
        TWModule module = getTeamworkModule();

        Calendar cal = Calendar.getInstance();
        if (module.getLdapLastRefreshTime() == null)
        {
            // never synced: the first sync is due now
            return cal.getTimeInMillis();
        }
        cal.setTimeInMillis(module.getLdapLastRefreshTime().getTime());
        // 0 = daily, 1 = weekly, 2 = monthly, anything else keeps the last refresh time
        switch (module.getLdapRefreshPeriod())
        {
            case 0:
                cal.add(Calendar.DATE, 1);
                break;
            case 1:
                cal.add(Calendar.DATE, 7);
                break;
            case 2:
                cal.add(Calendar.MONTH, 1);
                break;
            default:
                break;
        }
        return cal.getTimeInMillis();
    }

    @Override
    public void run()
    {
        // The loop only exits through the stopped checks, or through an unchecked exception from
        // getNextRefreshTime or syncLdapUsers.
        do
        {
            if (!DiagramLookup.getInstance().isReady())
            {
                try {
                    // Polls every 3 seconds until the lookup is ready; continue in a
                    // do-while(true) jumps back to that readiness check.
                    sleep(3000L);
                    continue;
                } catch (Throwable ex) {
                    Log2.info(ex);
                    continue;
                }
            }
            nextRefreshTime = getNextRefreshTime();
            // A due time already in the past gives delay 0, so the sync runs at once with no wait.
            long delay = Math.max(0, nextRefreshTime - System.currentTimeMillis());

            synchronized (this)
            {
                if (stopped)
                    return;
                if (delay > 0 && !refreshRequested)
                {
                    try
                    {
                        // wait releases the monitor so requestRefresh and stopTask can notify. Any
                        // wake-up, early or not, falls through to a sync below.
                        wait(delay);
                    }
                    catch (Throwable ex)
                    {
                        Log2.info(ex);
                    }
                }
                // Checked again because stopTask may be what ended the wait.
                if (stopped)
                    return;

                // Cleared before syncing. A requestRefresh made during the sync sets it again, so
                // the next pass skips the wait and syncs once more.
                refreshRequested = false;
                syncLdapUsers();
            }
            try
            {
                PersistentSession vpds = VPServerDesignPersistentManager.instance().getSession(false);
                if (vpds != null)
                    vpds.close();
            }
            catch (PersistentException ex)
            {
                Log2.info(ex);
            }
        }
        while (true);
    }


    public void requestRefresh()
    {
        refreshRequested = true;
        synchronized (this) {
            this.notify();
        }
    }

    protected void syncLdapUsers()
    {
        // Called only for its check: an unconfigured module throws here, before the try, so the
        // exception escapes run.
        getTeamworkModule();

        try
        {
            DiagramLookup.getInstance().syncUsers(ResourceKeys.defaultKey(), ResourceKeys.keyFor(ldapKey));
        }
        catch (Throwable ex)
        {
            // Sync failures are logged and swallowed, so the loop keeps running.
            Log2.error(ex);
        }
    }

    public void stopTask()
    {
        this.stopped = true;
        synchronized (this) {
            this.notify();
        }
    }

    protected TWModule getTeamworkModule()
    {
        TWModule module = TeamworkServerSetup.getModule();
        if (module == null || !module.getConfigured())
            throw new RuntimeException("Teamwork Module not configured");

        return module;
    }
}
