/*
 * Pairs a floating license client with the scheduled future of its next renewal, so the license
 * and its pending renewal can be cancelled and released together; the renewal task swaps in a new
 * future each time it reschedules.
 */
package app.command;

import java.util.concurrent.ScheduledFuture;

import common.license.FloatingLicenseClient;

class ActiveLicense
{
	private FloatingLicenseClient client;
	private ScheduledFuture<?> renewalFuture;

	public ActiveLicense(FloatingLicenseClient client, ScheduledFuture<?> renewalFuture)
	{
		this.client = client;
		this.renewalFuture = renewalFuture;
	}

	public FloatingLicenseClient getClient()
	{
		return this.client;
	}

	public void setRenewalFuture(ScheduledFuture<?> renewalFuture)
	{
		this.renewalFuture = renewalFuture;
	}

	public ScheduledFuture<?> getRenewalFuture()
	{
		return this.renewalFuture;
	}
}
