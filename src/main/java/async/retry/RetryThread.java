/*
 * Background thread that re-sends stored requests. After an optional start delay it scans the
 * configured persistent path for directories ending in ".data". For each one it loads
 * info.properties and content.xml and resends the request through AsyncRequest while the stored
 * retry count is below the maximum; otherwise it reports the failure together with any error.log.
 * A bad directory is logged and skipped, and each pass is followed by a sleep of retryDelaySec.
 * The loop ends when requestStop is called or a scan finds nothing, and
 * AsyncConfig.setAsyncPersistentPath starts a new thread through AsyncClient.
 */
package async.retry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlReader;

/**
 * The async retry thread.
 */
public class RetryThread extends Thread
{
	/**
	 * SimpleDateFormat is not safe for concurrent use, which is why buildDirName is static
	 * synchronized.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private final long delayMs;

	public static synchronized String buildDirName(ServerInfo info)
	{
		// Server "Main Server" and client "desk app" give "<timestamp>_Main_Server_desk_app.data",
		// a name that RetryDirFilter accepts.
		return DATE_FORMAT.format(new Date()) + "_" + info.getServerName().replace(' ', '_') + "_" + info.getClientName().replace(' ', '_') + ".data";
	}

	private boolean stopRequested = false;
	/**
	 * Set only around sleeps, so requestStop interrupts the thread only while it is waiting.
	 */
	private boolean inSleep = false;

	/**
	 * Create a new retry thread with specified delay.
	 * 
	 * @param delayMs The time delay when it start.
	 */
	public RetryThread(long delayMs)
	{
		this.delayMs = delayMs;
	}

	/**
	 * Execute retry task main entry.
	 */
	@Override
	public void run()
	{
		if (delayMs > 0)
			try
			{
				inSleep = true;
				// An interrupt here only cuts the delay short; the loop still starts unless a stop
				// was requested.
				Thread.sleep(delayMs);
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				inSleep = false;
			}
		AsyncConfig config = AsyncClient.getInstance().getConfig();
		while (!stopRequested)
		{
			Log2.info("Start retry async request...");
			try
			{
				// When the path is unset, listPendingDirs throws a RuntimeException that nothing
				// in this loop catches, so the thread ends.
				File[] list = listPendingDirs();
				// An empty scan ends the thread rather than sleeping, so a later start is needed
				// to pick up new directories.
				if (list == null || list.length == 0)
					break;
				for (File file : list)
				{
					Log2.info("\tExecuting " + file.getName() + "...");
					Properties prop = new Properties();
					try
					{
						FileInputStream in = new FileInputStream(new File(file, "info.properties"));
						try
						{
							prop.load(in);
						}
						finally
						{
							in.close();
						}

						AsyncExecuteInfo exeInfo;
						// Reuses the in-memory info that AsyncRequest holds for this id, falls
						// back to the stored properties, and uses the directory name as the id
						// when no id was saved.
						if (prop.containsKey(AsyncExecuteInfo.ID))
						{
							String executeId = prop.getProperty(AsyncExecuteInfo.ID);
							exeInfo = AsyncRequest.getExecuteInfo(executeId);
							if (exeInfo == null)
								exeInfo = AsyncExecuteInfo.fromProperties(prop);
						}
						else
						{
							exeInfo = new AsyncExecuteInfo(file.getName());
						}

						// Reads the key "retryCount", not AsyncExecuteInfo.RETRY_COUNT; if it is
						// missing, parseInt(null) throws NumberFormatException and the directory
						// is skipped through the catch below.
						int retryCount = Integer.parseInt((String) prop.get("retryCount"));

						ServerInfo serverInfo = ServerInfo.fromProperties(prop);
						if (serverInfo == null)
						{
							throw new Exception("Invalid server info: \"" + file.getAbsolutePath() + "/info.properties" + "\"\n");
						}

						AsyncRequest client = new AsyncRequest(serverInfo);
						File f = new File(file, "content.xml");
						XmlReader rdr = new XmlReader();
						DataDocument doc;
						try
						{
							doc = rdr.parse(f);
						}
						finally
						{
							rdr.close();
						}

						// With the default maximum of 30, a stored count of 29 is retried and a
						// count of 30 is reported as failed.
						if (retryCount < config.getMaxRetryCount())
						{
							AsyncRequest.prepareRetry(file);
							// retry
							client.sendRequest(doc, retryCount, exeInfo, true, true, true);
						}
						else
						{
							// maximum retry reached
							ServerInfo server = client.getServerInfo();
							// error.log is optional; without it the report carries an empty stack
							// trace.
							File logFile = new File(file, "error.log");
							StringBuffer stackTrace = new StringBuffer();
							if (logFile.exists())
							{
								stackTrace.append("Stack Trace:\n");
								BufferedReader reader = new BufferedReader(new FileReader(logFile));
								String s;
								while ((s = reader.readLine()) != null)
									stackTrace.append(s).append("\n");
								reader.close();
							}
							AsyncRequest.reportFailure(server, doc, stackTrace.toString(), file);

							// log the exceed count
							Log2.error("Exceed retry count " + config.getMaxRetryCount() + ", remove");
						}
					}
					catch (Throwable e)
					{
						// invalid request content, log it and go on with the next one
						Log2.error("Invalid request content : " + e.getMessage() + ", ignore");

						try
						{
							StringWriter sw = new StringWriter();
							sw.append("Properties:\n");
							// Dumps whatever properties were loaded, with the file path as the
							// header, so a skipped directory can be found from the log.
							prop.store(sw, "Path: " + new File(file, "info.properties").getAbsolutePath());
							Log2.error(sw.toString());
						}
						catch (Throwable anotherEx)
						{
							Log2.logException(anotherEx);
						}

						Log2.logException(e);
					}
				}

				// The sleep between passes is where requestStop's interrupt usually lands.
				inSleep = true;
				Thread.sleep(config.getRetryDelaySec() * 1000);
				inSleep = false;
			}
			catch (InterruptedException ex)
			{
				// Swallowing the interrupt returns control to the loop test, which exits if a stop
				// was requested and otherwise starts the next pass at once.
				inSleep = false;
			}
			finally
			{
				inSleep = false;
			}
		}
	}

	/**
	 * List the pending request in the retry thread to be retry.
	 */
	protected File[] listPendingDirs()
	{
		List requestList = new ArrayList(100);
		String path = AsyncClient.getInstance().getConfig().getAsyncPersistentPath();
		if (path == null || path.trim().length() == 0)
		{
			throw new RuntimeException("AsyncPersistentPath not set");
		}
		File pathFile = new File(path);
		// A missing path or one that is not a directory yields an empty array, which ends the run
		// loop.
		if (pathFile.exists() && pathFile.isDirectory())
		{
			File[] files = pathFile.listFiles(new RetryDirFilter(this));
			for (int i = 0; i < files.length; i++)
			{
				requestList.add(files[i]);
			}
		}
		return (File[]) requestList.toArray(new File[requestList.size()]);
	}

	/**
	 * Ask the thread to stop, waking it up if it is sleeping.
	 */
	public void requestStop()
	{
		stopRequested = true;
		// Interrupting only while sleeping leaves a request that is being sent running until it
		// finishes.
		if (inSleep)
			interrupt();
	}
}
