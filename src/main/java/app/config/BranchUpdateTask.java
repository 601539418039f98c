package app.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The branch counterpart of {@link TrunkUpdateTask}.
 */
class BranchUpdateTask implements Runnable
{
	final DiskUsageAccumulator owner;
	final int orgId;
	final String twId;
	final AtomicBoolean lock;

	BranchUpdateTask(DiskUsageAccumulator owner, int orgId, String twId, AtomicBoolean lock)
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
		UsageChanges.updateBranch(owner, orgId, twId, true);
	}
}
