package app.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings an outdated trunk's disk usage up to date: the revision files written since the revision
 * it was marked outdated at (all of them for -1) are counted into its project usage, its pending
 * usage changes are applied and the marker is cleared. The difference is recorded for the
 * organization.
 */
class TrunkUpdateTask implements Runnable
{
	final DiskUsageAccumulator owner;
	final int orgId;
	final String twId;
	final AtomicBoolean lock;

	TrunkUpdateTask(DiskUsageAccumulator owner, int orgId, String twId, AtomicBoolean lock)
	{
		this.owner = owner;
		this.orgId = orgId;
		this.twId = twId;
		this.lock = lock;
	}

	@Override
	public void run()
	{
		// changes recorded from now on need a task of their own
		lock.set(false);
		UsageChanges.updateTrunk(owner, orgId, twId, true);
	}
}
