package app.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Folds a trunk's pending usage changes into its totals, a short while after the first of them was
 * recorded so that a burst of changes is applied at once.
 */
class DelayedTrunkUpdateTask implements Runnable
{
	final DiskUsageAccumulator owner;
	final int orgId;
	final String twId;
	final AtomicBoolean lock;

	DelayedTrunkUpdateTask(DiskUsageAccumulator owner, int orgId, String twId, AtomicBoolean lock)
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
		UsageChanges.updateTrunk(owner, orgId, twId, false);
	}
}
