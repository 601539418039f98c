/*
 * Holds the process-wide configuration as a singleton that create(baseFolder) builds and
 * getInstance() returns. Its constructor picks a deployment mode: embedded when a classpath
 * resource exists, cloud when the first line of a tag file matches a hash of built-in bytes,
 * otherwise teamwork. Static helpers combine that mode with a per-thread organization id to load
 * the current organization. From it they derive settings such as the base URL, member creation,
 * allowed email domains, lock state and expiry. create must run before any static helper, because
 * getInstance() returns null until then and most helpers dereference it or the thread-local it
 * sets up.
 */
package app.project;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPUserCriteria;

import common.util.Decryptor;
import core.util.FileHasher;
import core.log.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.Key;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.config.AccessChecker;
import app.config.DiskUsageAccumulator;
import app.config.OrganizationManager;
import app.session.SamlLoginHandler;
import app.install.AuthConfig;

public class InstanceConfig
{
	public static final String VERSION					= "8.5.54";
	public static final String TARGET_VERSION	= "11.0.5";

	/**
	 * Assigned only by create; each call replaces the previous instance.
	 */
	private static InstanceConfig instance;

	public static InstanceConfig create(String baseFolder)
	{
		instance = new InstanceConfig(baseFolder);
		return instance;
	}

	public static InstanceConfig getInstance()
	{
		return instance;
	}

	public static final short MODE_TEAMWORK = 0;
	public static final short MODE_CLOUD = 1;
	public static final short MODE_EMBEDDED = 2;

	/**
	 * Fed to FileHasher.hashBytes in the constructor; the resulting hash must equal the first line
	 * of cloud.txt for cloud mode to be chosen.
	 */
	private static final byte[] cloudTagBytes =
	{
		78,84,111,47,81,48,65,57,80,84,100,70,71,69,49,52,97,52,66,114,101,110,49,116,100,83,78,99,86,52,77,89,80,122,119,57,70,107,116,112,100,51,119,83,90,110,70,54,101,105,43,67,100,109,83,66,89,88,103,55,99,109,86,52
	};
	private final short                    mode;
	private final String                   baseFolder;
	/**
	 * Created only in cloud or embedded mode and left null in teamwork mode, so callers check the
	 * mode first, as ServerServlet does through isCloudOrEmbedded.
	 */
	private DiskUsageAccumulator				   embeddedServer;

	/**
	 * Static but assigned by the constructor, so it is null until the first create, and each later
	 * create discards ids already set on any thread.
	 */
	private static  ThreadLocal<Integer>   organizationIdHolder;

	/**
	 * Kept free of duplicates by addFeatureFlag, so a single removeFeatureFlag call fully clears a
	 * flag.
	 */
	private List<String>                   featureFlags;

	private InstanceConfig(String baseFolder)
	{
		this.baseFolder = baseFolder;
		short mode = MODE_TEAMWORK;
		try
		{
			// The embedded check wins: when the resource is present, cloud.txt is never read.
			if (this.getClass().getResource("/vpserver/embedded") != null)
			{
				mode = MODE_EMBEDDED;
			}
			else
			{
				File f = new File(baseFolder, "vpository_config/cloud.txt");
				// A missing, non-regular or unreadable file leaves the teamwork default.
				if (f.exists() && f.isFile() && f.canRead())
				{
					FileReader fr = new FileReader(f);
					BufferedReader br = new BufferedReader(fr);
					try
					{
						String tag = br.readLine();
						// Only the first line is compared; an empty file gives a null tag, equals
						// returns false and the mode stays teamwork.
						if (FileHasher.hashBytes(cloudTagBytes).equals(tag))
						{
							mode = MODE_CLOUD;
						}
					}
					finally
					{
						br.close();
						fr.close();
					}
				}

			}
		}
		catch (Throwable thr)
		{
		}
		finally
		{
			// Runs even after the swallowed Throwable above, so a read or hash failure still sets
			// the final field, to whatever mode had been chosen before the failure.
			this.mode = mode;
		}

		organizationIdHolder = new ThreadLocal<Integer>();
		featureFlags = new ArrayList<String>();
		if (mode == MODE_CLOUD || mode == MODE_EMBEDDED)
		{
			embeddedServer = new DiskUsageAccumulator();
		}
	}

	public DiskUsageAccumulator getEmbeddedServer()
	{
		return embeddedServer;
	}

	public String getBaseFolder()
	{
		return baseFolder;
	}

	public short getMode()
	{
		return mode;
	}

	public String getDisplayName()
	{
		return getMode() == MODE_CLOUD ? "Design Studio Online" : "Design Studio Teamwork Server";
	}

	public void addFeatureFlag(String flag)
	{
		if (!featureFlags.contains(flag))
		{
			featureFlags.add(flag);
		}
	}

	public void removeFeatureFlag(String flag)
	{
		featureFlags.remove(flag);
	}

	public boolean hasFeatureFlag(String flag)
	{
		return featureFlags.contains(flag);
	}

	/**
	 * Outside cloud mode, or before create, the result is always 1. In cloud mode the thread's id
	 * wins, and without one it falls back to 1, warning only once the database is marked ready.
	 */
	public static int getCurrentOrganizationId()
	{
		InstanceConfig config = getInstance();
		if (config != null && config.getMode() == InstanceConfig.MODE_CLOUD)
		{
			Integer oid = organizationIdHolder.get();
			if (oid != null)
			{
				return oid;
			}
			if (AuthConfig.isDatabaseReady())
			{
				Log2.warn("!!!!!!! access default organization in cloud instance !!!!!!!!");
			}
		}
		return 1; // default organization
	}

	/**
	 * Thread-bound: an id set here is visible only on the calling thread, and passing null clears
	 * it so cloud lookups fall back to 1 again.
	 */
	public static void setCurrentOrganizationId(Integer organizationId)
	{
		organizationIdHolder.set(organizationId);
	}

	/**
	 * Returns null when loading throws PersistentException; otherwise it returns whatever
	 * loadVPOrganizationByORMID gives for the current id.
	 */
	public static VPOrganization getCurrentOrganization()
	{
		VPOrganization organization = null;
		try
		{
			organization = VPOrganizationDAO.loadVPOrganizationByORMID(getCurrentOrganizationId());
		}
		catch (PersistentException e)
		{
			Log2.trace(e);
			// getCurrentOrganizationId is called again for the message and reads the same thread's
			// id as the failed load.
			Log2.info("Organization (#" + getCurrentOrganizationId() + ") does not exist");
		}
		return organization;
	}

	/**
	 * Outside cloud mode every thread has a context; in cloud mode only a thread that has called
	 * setCurrentOrganizationId.
	 */
	public static boolean hasOrganizationContext()
	{
		InstanceConfig config = getInstance();
		return config.getMode() != InstanceConfig.MODE_CLOUD || organizationIdHolder.get() != null;
	}

	/**
	 * Id 1 is the default organization, so only ids of 2 or more count, and only in cloud mode.
	 */
	public static boolean isSecondaryOrganization()
	{
		InstanceConfig config = getInstance();
		if (config.getMode() == InstanceConfig.MODE_CLOUD)
		{
			Integer oid = organizationIdHolder.get();
			if (oid != null && oid > 1)
				return true;
		}
		return false;
	}

	public static boolean isCloudOrEmbedded()
	{
		short mode = getInstance().getMode();
		return mode == InstanceConfig.MODE_CLOUD || mode == InstanceConfig.MODE_EMBEDDED;
	}

	/**
	 * When organization mode is off the desktop option is always enabled and no organization is
	 * loaded.
	 */
	public static boolean isVpDesktopEnabled()
	{
		if (!AccessChecker.isOrganizationMode())
		{
			return true;
		}
		return getCurrentOrganization().getVpDesktopOptions();
	}

	/**
	 * A type value of 1 marks the primary organization. The organization is loaded before the mode
	 * checks, so the lookup happens even outside cloud mode.
	 */
	public static boolean isCloudPrimaryOrg()
	{
		VPOrganization org = getCurrentOrganization();
		if (getInstance().getMode() == InstanceConfig.MODE_CLOUD && AccessChecker.isOrganizationMode() && org.getType() != null && org.getType().shortValue() == 1)
			return true;
		return false;
	}

	/**
	 * A cloud primary organization never allows member creation; every other case follows the
	 * organization's own flag.
	 */
	public static boolean canCreateMember()
	{
		if (isCloudPrimaryOrg())
		{
			return false;
		}
		return getCurrentOrganization().getAllowCreateMember();
	}

	/**
	 * Restriction applies only to a cloud primary organization with a non-null domain list; every
	 * other case allows the email.
	 */
	public static boolean isEmailAllowed(String email)
	{
		if (isCloudPrimaryOrg())
		{
			VPOrganization org = getCurrentOrganization();
			if (org != null)
			{
				String restrictedEmailDomains = org.getRestrictedEmailDomains();
				if (restrictedEmailDomains != null)
				{
					for (String domain : restrictedEmailDomains.split(","))
					{
						if (!domain.startsWith("@"))
						{
							domain = "@" + domain;
						}
						if (email.endsWith(domain))
						{
							return true;
						}
					}
					// A non-null list with no matching entry rejects the address, including an
					// empty list string.
					return false;
				}
			}
		}
		return true;
	}

	public static String getDefaultBaseUrl()
	{
		return getBaseUrl(false);
	}

	/**
	 * In cloud mode, with a workspace id, the workspace URL is used when workspaceOnly is true or
	 * the domain lacks the workspace suffix. Example: a domain of "acme.workspace.example" with
	 * workspaceOnly false falls through to the server base URL.
	 */
	public static String getBaseUrl(boolean workspaceOnly)
	{
		VPOrganization org = getCurrentOrganization();
		if (getInstance().getMode() == InstanceConfig.MODE_CLOUD && org.getWorkspaceId() != null
				&& (workspaceOnly || !org.getDomain().endsWith(".workspace.example")))
		{
			return "https://online.design-studio.example/w/" + org.getWorkspaceId() + "/";
		}
		else
		{
			return org.getServerBaseUrl();
		}
	}

	/**
	 * Acts only for a non-primary cloud organization on disk usage tier 1. Expiry only ever moves
	 * later: an equal or earlier lockDate returns before saving.
	 */
	public static void extendExpiry(long lockDate) throws PersistentException
	{
		if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD && OrganizationManager.getDiskUsageTier() == 1 && !isCloudPrimaryOrg())
		{
			VPOrganization org = getCurrentOrganization();
			Timestamp oldDate = org.getExpiryDate();
			Timestamp newDate = new Timestamp(lockDate);
			if (!newDate.after(oldDate))
			{
				return;
			}
			org.setExpiryDate(newDate);
			VPOrganizationDAO.save(org);
		}
	}

	public static boolean isUnrestricted()
	{
		if (getInstance().getMode() == InstanceConfig.MODE_CLOUD)
			return true;

		return true;
	}

	/**
	 * Decrypts the token with the key loaded from the embedded string; it is valid only when the
	 * plaintext is exactly "admin".
	 */
	public static boolean isValidAdminToken(String token)
	{
		Key key = Decryptor.loadKey("PUBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQClax+c/5y/gaarIPkmd3tl8jfDvOF44YkCdM2BhXMWT5FczQQ1hPo6EiM63jIAtsUwUPxyoZye2lqUEzhA0ejfCNYFXF7OEdZ/aabGdTJdwoFWAzf7BUfgUOCyb8XqeaA8eetpSEYPSz1UefLYQ7tFJbeMt5TpI+leGmJSD4MFnwIDAQAB");
		return "admin".equals(new Decryptor().decrypt(token, key));
	}

	/**
	 * Cloud mode is always enabled; other modes need the "infoart" system property to hold a token
	 * that passes isValidAdminToken.
	 */
	public static boolean isInfoArtEnabled()
	{
		if (getInstance().getMode() == InstanceConfig.MODE_CLOUD)
			return true;

		if (isValidAdminToken(System.getProperty("infoart")))
			return true;

		return false;
	}

	/**
	 * Locked only while the lock end date lies in the future; a null or past date means unlocked.
	 */
	public static boolean isLocked()
	{
		VPOrganization org = getCurrentOrganization();
		Timestamp lockDate = org.getLockEndDate();
		if (lockDate != null && lockDate.after(new Date()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses the organization's stored address when it is non-empty. Otherwise it queries for one
	 * manager's email under the active identity provider, and if none is found it returns the
	 * original null or empty value.
	 */
	public static String getCsContactEmail() throws PersistentException
	{
		VPOrganization org = getCurrentOrganization();
		String email = org.getCsAccountEmail();
		if (email == null || email.length() == 0)
		{
			VPUserCriteria criteria = new VPUserCriteria();
			SamlLoginHandler.restrictToActiveIdp(criteria);
			criteria.managerRole.eq(true);
			// Only the first matching manager is used, with no ordering applied.
			criteria.setMaxResults(1);
			criteria.createAlias("info", "info");
			criteria.setProjection(Projections.property("info.email"));
			Object obj = criteria.uniqueResult();
			if (obj != null)
			{
				email = (String) obj;
			}
		}
		return email;
	}
}
