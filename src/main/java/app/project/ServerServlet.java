/*
 * Servlet whose init boots the server. If stored database settings exist, it configures and
 * upgrades the database and marks it ready. It then prepares mode-specific parts: a local
 * repository in embedded mode, cache cleaning outside cloud mode, and license and videobridge
 * data. After that it sets folders and logging, starts subsystems and completes the upgrade, and
 * any exception in that chain marks the database failed. Regardless of the database outcome, it
 * prunes installer jars, starts deferred loading and schedules daily maintenance and cleanup on
 * TaskScheduler. The database branch reads InstanceConfig.getInstance(), so InstanceConfig.create
 * must have run first.
 */
package app.project;


import app.license.LicenseChecker;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

import common.bootstrap.EnvironmentSetup;
import common.credentials.CredentialStore;
import common.util.IdGenerator;
import common.paths.UserFolders;
import core.util.FileHasher;
import core.log.Log2;

import java.io.File;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.config.AccessChecker;
import server.database.DatabaseUpdater;
import app.license.LicenseManager;
import app.command.Signatures;
import app.install.AuthConfig;
import server.setup.ContextInitializer;
import server.setup.ServiceInitializer;
import app.install.TeamworkServerSetup;
import app.region.VideobridgeConfig;

public class ServerServlet extends HttpServlet
{
	/**
	 * Rewritten on every init with the local start time, formatted as yyyyMMddHHmmss.
	 */
	public static String startupTimestamp;
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		EnvironmentSetup.getInstance().apply();

		startupTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		System.setProperty("com.mchange.v2.log.MLog", "com.mchange.v2.log.FallbackMLog");
		// set log level to WARNING
		System.setProperty("com.mchange.v2.log.FallbackMLog.DEFAULT_CUTOFF_LEVEL", "WARNING");
		
		super.init(config);

		String webInfRootPath = config.getServletContext().getRealPath("/WEB-INF");

		// With no stored settings the whole database block is skipped, and installer pruning,
		// deferred loading and scheduling still run.
		AdDatabaseSettingDTO dbSetting = DbSettingsStore.loadSettings(getServletContext());
		if (dbSetting != null)
		{
			try
			{
				DatabaseSetup.configure(dbSetting);
				DatabaseUpdater dbUpdater = new DatabaseUpdater();
				// A false result becomes an exception so it takes the same failure path as any
				// other error below.
				if (!dbUpdater.update(dbSetting))
				{
					throw new Exception("Cannot update database");
				}
				AuthConfig.setDatabaseReady(true);
				if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_EMBEDDED)
				{
					initLocalRepository(config.getServletContext());
				}
				if (InstanceConfig.getInstance().getMode() != InstanceConfig.MODE_CLOUD)
				{
					CacheCleaner.clean();
				}
				LicenseCodec.initialize(webInfRootPath);
				if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD)
				{
					VideobridgeConfig.initialize(webInfRootPath);
				}

				VPServer server = AuthConfig.getServer();
				// Folders come from the server record unless an access checker exists and uses
				// external folders; the log file goes in the resulting log folder.
				if (AccessChecker.getInstance() == null || !AccessChecker.getInstance().getConfig().usesExternalFolders())
				{
					ServerFolders.getInstance()
							.setFolders(server.getTempFolder(), server.getLogFolder(), server.getFilesFolder());
					String logPath = new File(ServerFolders.getInstance().getLogFolder(getServletContext()), "vpserver.log").getAbsolutePath();
					ensureParentFolder(logPath);
				}
				// The finally closes the thread's persistent session even if subsystem startup
				// throws, and the exception still reaches the outer catch.
				try
				{
					initSubsystems(getServletContext());
				}
				finally
				{
					try
					{
						PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
						if (session != null)
						{
							session.close();
						}
					}
					catch (PersistentException pe)
					{
						Log2.error(pe);
					}
				}
				if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD)
				{
					LicenseChecker.initialize(AccessChecker.getInstance().getConfig().getLicenseData());
				}
				// Reached only when every earlier step succeeded; any exception skips it.
				dbUpdater.complete();

				DeferredLoader loader = new DeferredLoader();
				loader.load(new File(getServletContext().getRealPath("/"), "WEB-INF/deferredLoader"));
				
				// The embedded server exists only in cloud and embedded modes, which is what this
				// check covers.
				if(InstanceConfig.isCloudOrEmbedded()) {
					InstanceConfig.getInstance().getEmbeddedServer().schedulePendingUpdates();
				}
			}
			catch (Exception e)
			{
				// Any failure above ends database setup here, while the steps after this block
				// still run.
				AuthConfig.setDatabaseFailed(true);
				Log2.error(e);
			}
		}

		File dir = new File(webInfRootPath, "platforminstaller");
		File baseFile = new File(dir, "0.jar");
		// With 0.jar present, every other file is deleted. Otherwise only the highest-numbered name
		// is kept: names are ordered by length, then by string, so "10.jar" sorts after "9.jar".
		if (baseFile.exists() && baseFile.isFile())
		{
			for (File f : dir.listFiles())
			{
				if (!f.getName().equals(baseFile.getName()))
				{
					f.delete();
				}
			}
		}
		else
		{
			// Example for the sort and loop below: "2.jar", "10.jar" and "9.jar" sort to "2.jar",
			// "9.jar", "10.jar", and the loop deletes all but the last. With zero or one entry
			// nothing is deleted.
			String[] installers = dir.list();
			Arrays.sort(installers, new Comparator<String>()
			{
				@Override
				public int compare(String a, String b)
				{
					if (a.length() != b.length())
					{
						return a.length() < b.length() ? -1 : 1;
					}
					return a.compareTo(b);
				}
			});
			for (int i = 0; i < installers.length - 1; i++)
			{
				new File(dir, installers[i]).delete();
			}
		}

		DeferredLoaderStarter.start(getServletContext());

		scheduleMaintenance();
	}
	
	/**
	 * The day arithmetic works on milliseconds elapsed since midnight UTC, despite the variable's
	 * name. Example at 01:00 UTC: elapsed is 3,600,000, so a run follows in 5 minutes and the
	 * daily delay is 14,400,000 minus 3,600,000, three hours. At 05:00 UTC the delay comes out
	 * negative and a day is added, giving 82,800,000.
	 */
	private void scheduleMaintenance() {
		long interval = 86400000;
		long now = System.currentTimeMillis();
		long todayRemaining = now % (24l * 60 * 60 * 1000);
		MaintenanceTask task = new MaintenanceTask();
		// run once shortly after startup unless started between 3am and 4am
		if(todayRemaining > 4*60*60*1000 || todayRemaining < 3*60*60*1000) {
			TaskScheduler.getInstance().schedule(task, 5*60*1000);
		}
		// At exactly 04:00 UTC the delay is 0, so a day is added and the first daily run comes a
		// day later.
		long initialDelay = 4*60*60*1000 - todayRemaining;
		if(initialDelay <= 0) {
			initialDelay += interval;
		}
		// run every day around 4am
		TaskScheduler.getInstance().scheduleAtFixedRate(task, initialDelay, interval);
		// The first cleanup runs one day after startup; it shares TaskScheduler's single thread,
		// so it never overlaps maintenance.
		ProjectCleanupTask projectCleanupTask = new ProjectCleanupTask();
		TaskScheduler.getInstance().scheduleAtFixedRate(projectCleanupTask, interval, interval);
	}

	/**
	 * Normalizes the organization and server records to a fixed local setup. It renames the
	 * organization, places its folders under the user data folder and syncs the base URL and
	 * domain. It also sets the disk limit, pushes expiry to 90 days from now and makes the Admin
	 * and vpuser passwords match the stored credentials.
	 */
	private void initLocalRepository(ServletContext ctx) throws PersistentException
	{
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		
		if (!"Local Repository".equals(org.getName()))
		{
			Long inviateEValidUntilDate = null;
			if (org.getEvaluationExpiryDate() != null)
			{
				// The evaluation expiry is verified under the old name and, when that yields a
				// value, signed again under the new name; a null result leaves the stored value as
				// it was.
				inviateEValidUntilDate = Signatures.verifyTimestamp(org.getName(), org.getEvaluationExpiryDate());
			}
			org.setName("Local Repository");
			if (inviateEValidUntilDate != null)
			{
				org.setEvaluationExpiryDate(Signatures.sign(org.getName(), inviateEValidUntilDate));
			}
		}
		File base = UserFolders.getDataFolder();
		base.mkdirs();
		File repositoryBase = new File(base, "repository");
		// Folders are created and recorded only when the stored path differs; on later starts with
		// unchanged paths nothing is written.
		if (!repositoryBase.getAbsolutePath().equals(org.getRepositoryFolder()))
		{
			repositoryBase.mkdirs();
			org.setRepositoryFolder(repositoryBase.getAbsolutePath());
		}

		String baseUrl = DbSettingsStore.loadServerBaseUrl(ctx);
		// equals is called on the loaded URL, so loadServerBaseUrl must not return null here.
		if (!baseUrl.equals(org.getServerBaseUrl()))
		{
			org.setServerBaseUrl(baseUrl);
			// the domain is that address's host, as a hosted organization's
			org.setDomain(URI.create(baseUrl).getAuthority());
		}

		// 1 << 20 is 1,048,576, and it is written only when the stored limit differs.
		long limit = 1 << 20;
		if (org.getDiskUsageLimit() != limit)
		{
			org.setDiskUsageLimit(limit);
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 90);
		// Expiry is reset to 90 days after the current start every time, with no comparison to the
		// old value.
		org.setExpiryDate(new Timestamp(cal.getTimeInMillis()));

		VPOrganizationDAO.save(org);

		VPServer server = AuthConfig.getServer();
		File logBase = new File(base, "log");
		if (!logBase.getAbsolutePath().equals(server.getLogFolder()))
		{
			logBase.mkdirs();
			server.setLogFolder(logBase.getAbsolutePath());
		}
		File tempBase = new File(base, "tmp");
		if (!tempBase.getAbsolutePath().equals(server.getTempFolder()))
		{
			tempBase.mkdirs();
			server.setTempFolder(tempBase.getAbsolutePath());
		}
		File filesBase = new File(base, "files");
		if (!filesBase.getAbsolutePath().equals(server.getFilesFolder()))
		{
			filesBase.mkdirs();
			server.setFilesFolder(filesBase.getAbsolutePath());
		}

		AuthConfig.saveServer();
		
		// Passwords are generated and stored on the first run; later runs reuse the stored pair,
		// so the accounts keep the same passwords across restarts.
		CredentialStore samlLoader = new CredentialStore();
		String adminPassword;
		String vpUserPassword;
		if (!samlLoader.exists())
		{
			Map<String,String> m = new HashMap<String,String>();
			adminPassword = IdGenerator.generatePassword();
			vpUserPassword = IdGenerator.generatePassword();
			m.put("Admin", adminPassword);
			m.put("vpuser", vpUserPassword);
			samlLoader.save(m);
		}
		else
		{
			Map<String, String> m = samlLoader.load();
			adminPassword = m.get("Admin");
			vpUserPassword = m.get("vpuser");
		}

		VPUserCriteria admUserCriteria = new VPUserCriteria();
		admUserCriteria.createInfoCriteria().email.eq("Admin");
		// Both accounts must already exist, since their fields are read without a null check.
		VPUser admUser = admUserCriteria.uniqueVPUser();
		// Only the hash is compared and stored, and the user is saved only when it differs.
		String password = FileHasher.hash(adminPassword);
		if (!password.equals(admUser.getPassword()))
		{
			admUser.setPassword(password);
			VPUserDAO.save(admUser);
		}

		VPUserCriteria vpUserCriteria = new VPUserCriteria();
		vpUserCriteria.createInfoCriteria().email.eq("vpuser");
		VPUser vpUser = vpUserCriteria.uniqueVPUser();
		// change vpuser's name to current user
		String currentUser = System.getProperty("user.name");
		if (!currentUser.equals(vpUser.getInfo().getName()))
		{
			vpUser.getInfo().setName(currentUser);
			VPUserInfoDAO.save(vpUser.getInfo());
		}
		password = FileHasher.hash(vpUserPassword);
		if (!password.equals(vpUser.getPassword()))
		{
			vpUser.setPassword(password);
			VPUserDAO.save(vpUser);
		}
		
		String base2 = ctx.getRealPath("/WEB-INF");
		LicenseManager.getInstance().setEvalDirectory(base2);
	}

	/**
	 * Creates the missing parent folder, logging any error, and then sets the log file even if
	 * creation failed.
	 */
	public static void ensureParentFolder(String path)
	{
		try
		{
			File parent = new File(path).getParentFile();
			if (!parent.exists())
			{
				parent.mkdirs();
			}
		}
		catch (Exception e)
		{
			Log2.error(e);
		}

		Log2.setLogFile(path);
	}

	/**
	 * Order matters as written: context, then features, then services.
	 */
	public static void initSubsystems(ServletContext servletContext)
	{
		ContextInitializer.initialize(servletContext);
		TeamworkServerSetup.loadFeatures(servletContext);
		ServiceInitializer.initialize(servletContext);
	}
}
