/*
 * Runs on the manager's scheduler after each renewal interval and renews the user's floating
 * license. On success it reschedules itself unless DiagramLookup says the user should release.
 * When renewal fails or the user should release, the license is dropped and the user is marked
 * invalid.
 */
package app.command;

import app.user.DiagramLookup;
import app.user.LicenseHolder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import common.license.FloatingLicenseClient;
import core.log.Log2;

class RenewalTask implements Runnable
{
	final LicenseHolder user;
	final FloatingLicenseClient fm;
	final FloatingLicenseManager owner;

	RenewalTask(FloatingLicenseManager owner, LicenseHolder user, FloatingLicenseClient fm)
	{
		this.owner = owner;
		this.user = user;
		this.fm = fm;
	}

	@Override
	public void run()
	{
		String sessionId = this.user.getId();
		if (!this.fm.renew(sessionId))
		{
			Log2.info("Renew floating license failed for " + this.user.getName());
			this.user.setValid(false);
			this.owner.activeLicenses.remove(this.user.getId());
			this.fm.release(sessionId);
		}
		else if (!DiagramLookup.getInstance().shouldRelease(this.user))
		{
			// The new future replaces the stored one, so that a later release cancels the pending
			// run rather than this finished one.
			ScheduledFuture renewalFuture = this.owner.scheduler.schedule(this, this.fm.getRenewInterval(),
				TimeUnit.MINUTES);
			ActiveLicense activeLicenses = (ActiveLicense)this.owner.activeLicenses.get(this.user.getId());
			if (activeLicenses != null)
			{
				activeLicenses.setRenewalFuture(renewalFuture);
			}
		}
		else
		{
			this.owner.releaseFloatingLicense(this.user);
			this.user.setValid(false);
		}
	}
}
