package app.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.project.FormPoster;
import core.log.Log2;

/**
 * Tells the instance manager (the "manager.url" of the instance settings) how organization jobs
 * ended and which account details changed. Reports are posted in order on one background thread,
 * so callers never wait for the manager; without a manager URL they are only logged.
 */
public class ProgressReporter
{
	private static final ProgressReporter INSTANCE = new ProgressReporter();

	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "ProgressReporter");
		thread.setDaemon(true);
		return thread;
	});

	public static ProgressReporter getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Reports the state of an organization job by a one-letter code, such as 'r' ready, 'e' failed,
	 * 'd' deleted, 'g' restoring.
	 */
	public void report(String domain, char code)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("domain", domain);
		params.put("status", String.valueOf(code));
		post("organization/status", params);
	}

	/**
	 * Reports that an organization was archived into the given folder.
	 */
	public void reportArchived(String domain, String path)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("domain", domain);
		params.put("status", "a");
		params.put("path", path);
		post("organization/status", params);
	}

	/**
	 * Reports a user's new password, as stored by this server.
	 */
	public void updatePassword(String email, String password)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		post("user/password", params);
	}

	/**
	 * Reports that a user's email changed.
	 */
	public void changeEmail(String oldEmail, String newEmail)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", oldEmail);
		params.put("newEmail", newEmail);
		post("user/email", params);
	}

	private void post(final String path, final Map<String, String> params)
	{
		AccessChecker checker = AccessChecker.getInstance();
		final String base = checker == null ? null : checker.getConfig().getManagerUrl();
		if (base == null)
		{
			Log2.info("No instance manager to report " + path + " for " + (params.containsKey("domain") ? params.get("domain") : params.get("email")));
			return;
		}
		sender.execute(() -> {
			try
			{
				FormPoster.post((base.endsWith("/") ? base : base + "/") + path, params);
			}
			catch (IOException e)
			{
				Log2.error("Reporting " + path + " to the instance manager failed: " + e);
			}
		});
	}
}
