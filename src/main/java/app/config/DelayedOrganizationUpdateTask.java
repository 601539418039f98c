package app.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Folds the organization-level usage changes into the organization's disk and online storage
 * totals, a short while after the first of them was recorded.
 */
class DelayedOrganizationUpdateTask implements Runnable
{
	final DiskUsageAccumulator owner;
	final int orgId;
	final AtomicBoolean lock;

	DelayedOrganizationUpdateTask(DiskUsageAccumulator owner, int orgId, AtomicBoolean lock)
	{
		this.owner = owner;
		this.orgId = orgId;
		this.lock = lock;
	}

	@Override
	public void run()
	{
		// changes recorded from now on need a task of their own
		lock.set(false);
		UsageChanges.updateOrganization(owner, orgId);
	}
}
