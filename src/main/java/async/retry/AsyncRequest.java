package async.retry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.project.MailSender;
import app.user.RemoteException;
import core.log.Log2;
import lib.io.FileUtil;
import lib.xml.DataDocument;
import lib.xml.XmlReader;

/**
 * The requests of this client to one server: an XML document posted with the protocol of
 * {@link AsyncClient} (a communication token, the document executed as the function named by its
 * root element, the token released) and the server's reply document. A request that fails in a
 * way that may pass later is kept in a folder of the async persistent path (info.properties,
 * content.xml and error.log) for the {@link RetryThread}, which sends it again until its retry
 * count reaches the configured maximum, and then mails it to the webmaster.
 */
public class AsyncRequest
{
	/** The execution infos of the requests sent since the start, by id, until they succeed or are dropped. */
	private static final Map<String, AsyncExecuteInfo> EXECUTE_INFOS = new ConcurrentHashMap<String, AsyncExecuteInfo>();

	private final ServerInfo serverInfo;

	public AsyncRequest(ServerInfo serverInfo)
	{
		this.serverInfo = serverInfo;
	}

	public ServerInfo getServerInfo()
	{
		return serverInfo;
	}

	/**
	 * @return the execution info of a request sent since the start and not yet done, or null
	 */
	public static AsyncExecuteInfo getExecuteInfo(String id)
	{
		return EXECUTE_INFOS.get(id);
	}

	/**
	 * Sends the document to the server.
	 * 
	 * @param retryCount the number of times that the request was sent before
	 * @param exeInfo the request's execution info; null for a new request
	 * @param keep whether a failure that may pass later keeps the request for the retry thread
	 * @return the server's reply, or null when the request failed
	 */
	public DataDocument sendRequest(DataDocument doc, int retryCount, AsyncExecuteInfo exeInfo, boolean keep, boolean conTimeout, boolean readTimeout)
	{
		if (exeInfo == null)
			exeInfo = new AsyncExecuteInfo(UUID.randomUUID().toString());
		exeInfo.setServerInfo(serverInfo);
		exeInfo.setRetryCount(retryCount);
		exeInfo.setState(AsyncExecuteInfo.STATE_RUNNING);
		EXECUTE_INFOS.put(exeInfo.getId(), exeInfo);
		String xml = new XmlReader().toXml(doc, false);
		AsyncClient client = AsyncClient.getInstance();
		try
		{
			String token = client.getCommunicationToken(serverInfo);
			byte[] reply;
			try
			{
				reply = client.execute(serverInfo, doc.getRoot().getName(), token, xml.getBytes(StandardCharsets.UTF_8), conTimeout, readTimeout);
			}
			finally
			{
				try
				{
					client.releaseCommunicationToken(serverInfo, token);
				}
				catch (RemoteException e)
				{
					Log2.warn("Cannot release the token of " + serverInfo + ": " + e.getMessage());
				}
			}
			exeInfo.setState(AsyncExecuteInfo.STATE_SUCCESS);
			EXECUTE_INFOS.remove(exeInfo.getId());
			return reply.length == 0 ? null : new XmlReader().parse(new ByteArrayInputStream(reply));
		}
		catch (RemoteException e)
		{
			Log2.error("Request " + exeInfo.getId() + " to " + serverInfo + " failed: " + e.getMessage());
			exeInfo.setState(AsyncExecuteInfo.STATE_FAILED);
			String path = client.getConfig().getAsyncPersistentPath();
			if (keep && e.isRetryable() && path != null)
			{
				keep(new File(path, RetryThread.buildDirName(serverInfo)), xml, retryCount + 1, exeInfo, e);
				client.startRetryThread(client.getConfig().getRetryIntervalSec());
			}
			else
			{
				EXECUTE_INFOS.remove(exeInfo.getId());
			}
			return null;
		}
	}

	private void keep(File dir, String xml, int retryCount, AsyncExecuteInfo exeInfo, Throwable error)
	{
		Properties properties = new Properties();
		serverInfo.toProperties(properties);
		exeInfo.setRetryCount(retryCount);
		exeInfo.toProperties(properties);
		properties.setProperty("retryCount", String.valueOf(retryCount));
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		try
		{
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, "content.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dir, "error.log").toPath(), trace.toString().getBytes(StandardCharsets.UTF_8));
			try (OutputStream out = new FileOutputStream(new File(dir, "info.properties")))
			{
				properties.store(out, "async request to " + serverInfo);
			}
		}
		catch (IOException e)
		{
			Log2.error("Cannot keep request " + exeInfo.getId() + " for a retry in " + dir + ": " + e);
		}
	}

	/**
	 * Drops the kept request that is about to be sent again; a new failure keeps it anew.
	 */
	public static void prepareRetry(File dir)
	{
		FileUtil.deleteTree(dir);
	}

	/**
	 * Mails a request that failed too often to the webmaster, with the last error, and drops it.
	 */
	public static void reportFailure(ServerInfo server, DataDocument doc, String stackTrace, File dir)
	{
		String xml = doc == null ? "(no readable content)" : new XmlReader().toXml(doc, true);
		String text = "A request to " + server + " failed " + AsyncClient.getInstance().getConfig().getMaxRetryCount()
				+ " times and is dropped.\n\n" + xml + "\n\n" + stackTrace;
		if (!MailSender.send(AsyncClient.getInstance().getConfig().getEmail(), "Request to " + server.getServerName() + " dropped", text, null, null))
			Log2.error("The dropped request of " + dir + " was not mailed:\n" + text);
		FileUtil.deleteTree(dir);
	}
}
