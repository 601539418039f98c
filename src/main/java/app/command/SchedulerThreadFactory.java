package app.command;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads that renew the floating licenses of a {@link FloatingLicenseManager},
 * so a pending renewal never keeps the JVM alive.
 */
class SchedulerThreadFactory implements ThreadFactory
{
	private final FloatingLicenseManager owner;
	private final AtomicInteger count = new AtomicInteger();

	SchedulerThreadFactory(FloatingLicenseManager owner)
	{
		this.owner = owner;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread thread = new Thread(r, "FloatingLicenseRenewal-" + System.identityHashCode(owner) + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
