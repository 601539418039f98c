/*
 * Requests floating licenses from a license server for each user and keeps each granted one, with
 * its pending renewal, in activeLicenses keyed by the user's id. RenewalTask renews them on the
 * scheduler until renewal fails, the user should release, or releaseFloatingLicense is called.
 * destroy stops the scheduler at once.
 */
package app.command;

import app.user.LicenseHolder;

import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import common.license.FloatingLicenseClient;
import common.licensing.RequestStatus;
import core.log.Log2;
import common.version.VersionConstants;

public class FloatingLicenseManager implements Destroyable
{
	private static FloatingLicenseManager INSTANCE = new FloatingLicenseManager();
	public FloatingLicenseManager()
	{
		EventBus.register(this);
	}
	public static FloatingLicenseManager getInstance()
	{
		return INSTANCE;
	}
	/**
	 * A single thread runs every renewal, so renewals for different users run one after another.
	 */
	ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new SchedulerThreadFactory(this));
	
	@Override
	public void destroy()
	{
		scheduler.shutdownNow();
	}
	
	/**
	 * Request callers and the scheduler's renewal task both change this map, and Hashtable's
	 * methods are synchronized.
	 */
	Hashtable<String, ActiveLicense> activeLicenses = new Hashtable();

	public boolean requestFloatingLicense(String HOST, String accessCode, int flsEdition, String flsLicense, LicenseHolder user)
		
	{
		String PROTOCAL = "http://";
		int protocalIndex = HOST.indexOf("://");
		if (protocalIndex > 0)
		{
			PROTOCAL = HOST.substring(0, protocalIndex + "://".length());
			HOST = HOST.substring(PROTOCAL.length());
		}


		String PORT = null;
		int portIndex = HOST.indexOf(":");
		if (portIndex > 0)
		{
			PORT = HOST.substring(portIndex + 1);
			HOST = HOST.substring(0, portIndex);
		}
		FloatingLicenseClient fm = new FloatingLicenseClient(
			PROTOCAL,
			HOST, 
			PORT,
			new LicenseListener(this));
		
		
		String pID;
		// Edition codes 7, 12 and 14 map to their product ID strings, and any other code gets the
		// default edition string.
		switch (flsEdition)
		{
			
			case 7:
				pID = "Visual Paradigm Standard Edition";
				break;
			case 12:
				pID = "Visual Paradigm Professional Edition";
				break;
			case 14:
				pID = "Visual Paradigm Enterprise Edition";
				break;
			default:
				pID = "Visual Paradigm Modeler Edition";
		}
		Properties props = new Properties();
		props.put("User-Agent",
				  "VPServer/" + VersionConstants.VERSION + ", " + VersionConstants.BUILD_NUMBER + " (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ")");
		
		String sessionId = user.getId();
		// The session id is the user's id, which is also the key for activeLicenses and for
		// renewal and release.
		if (fm.request(pID, flsLicense, accessCode, user.getClientId(), false, sessionId, props, false).getStatus() == RequestStatus.SUCCESS)
		{
			scheduleRenewal(fm, user);
			return true;
		}
		Log2.info("Request floating license failed for " + user.getName());
		fm.release(sessionId);
		return false;
	}
	
	private void scheduleRenewal(FloatingLicenseClient fm, LicenseHolder user)
	{
		ScheduledFuture renewalFuture = scheduler.schedule(new RenewalTask(this, user,fm), fm.getRenewInterval(),
			TimeUnit.MINUTES);
			
		
		ActiveLicense activeLicenses = new ActiveLicense(fm, renewalFuture);
		this.activeLicenses.put(user.getId(), activeLicenses);
	}
	
	/**
	 * The entry is removed before cancelling. Cancelling without interrupting lets a renewal that
	 * is already running finish, and that run then finds no entry to update.
	 */
	public void releaseFloatingLicense(LicenseHolder user)
	{
		ActiveLicense activeLicenses = this.activeLicenses.remove(user.getId());
		if (activeLicenses != null)
		{
			(activeLicenses.getRenewalFuture()).cancel(false);
			activeLicenses.getClient().release( user.getId());
		}
	}
}
