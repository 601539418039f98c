/*
 * HTTP client for a request and response protocol, plus control of one background RetryThread.
 * Each call opens an HttpURLConnection to the server's URL, writes a fixed header through
 * openRequest (a fixed string, the client name, the action name and the access key) and then any
 * payload for that action. A reply counts as success only on status 202; the body then holds a UTF
 * token or a length-prefixed byte array. Every failure becomes a RemoteException, and IOExceptions
 * and status 503 are flagged as retryable so callers can queue them again. The singleton also
 * holds the AsyncConfig whose timeouts openConnection applies.
 */
package async.retry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import app.user.RemoteException;
import app.user.ServiceClient;

import core.util.FileHasher;
import core.log.Log2;

/**
 * Provide client API handling asynchronous requests by the retry thread.
 */
public class AsyncClient implements ServiceClient
{
	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static AsyncClient instance;

	/**
	 * Get the instance of the async client.
	 * 
	 * @return The instance of the async client.
	 */
	public static AsyncClient getInstance()
	{
		if (instance == null)
			instance = new AsyncClient();
		return instance;
	}

	/**
	 * Shared with RetryThread, which reads retry limits and delays through
	 * getInstance().getConfig(); openConnection reads the timeouts from it.
	 */
	private final AsyncConfig config = new AsyncConfig();
	/**
	 * At most one thread is tracked; startRetryThread replaces it only when it is null or has
	 * finished.
	 */
	private RetryThread retryThread;

	/**
	 * Construct an async client to handle request.
	 */
	private AsyncClient()
	{
	}

	/**
	 * Get the async config.
	 * 
	 * @return the async config.
	 * @see AsyncConfig
	 */
	public AsyncConfig getConfig()
	{
		return config;
	}

	/**
	 * Create a new async request which handle specified server.
	 * 
	 * @param info The ServerInfo of the server
	 * @return The async request which handle the server request.
	 */
	public AsyncRequest createClient(ServerInfo info)
	{
		Log2.info("Registering client " + info);
		return new AsyncRequest(info);
	}

	/**
	 * Start the retry thread now.
	 */
	public void startRetryThreadNow()
	{
		// A delay of 0 makes RetryThread skip its initial sleep, because it sleeps only when
		// delayMs > 0.
		startRetryThread(0);
	}

	/**
	 * Start a delayed running retry thread.
	 * 
	 * @param delaySec The delay in seconds before the thread starts retrying.
	 */
	public void startRetryThread(int delaySec)
	{
		// If a thread is still alive the call does nothing, so a new delay is ignored until the
		// running thread ends.
		if (retryThread == null || !retryThread.isAlive())
		{
			// Seconds to milliseconds: startRetryThread(60) gives a thread that waits 60000 ms
			// before its first pass.
			retryThread = new RetryThread(delaySec * 1000);
			retryThread.start();
		}
	}

	/**
	 * Stop the retry thread execution.
	 */
	public void stopRetryThread()
	{
		if (retryThread != null && retryThread.isAlive())
		{
			// Only sets the stop flag and interrupts a sleeping thread; a pass already under way
			// runs to the end of its sleep or of its loop.
			retryThread.requestStop();
		}
	}

	/**
	 * Sends only the header with action GetCommunicationToken and, on status 202, reads back one
	 * UTF string as the token.
	 */
	protected String getCommunicationToken(ServerInfo info) throws RemoteException
	{
		HttpURLConnection con = null;
		try
		{
			con = openConnection(info, true, true);
			con.setDoOutput(true);
			con.setDoInput(true);

			openRequest(con, info, "GetCommunicationToken");

			// getResponseCode completes the request and blocks until the status line arrives.
			int code = con.getResponseCode();
			try
			{
				DataInputStream din = new DataInputStream(con.getInputStream());
				try
				{
					// Any status other than 202, even 200, is treated as failure; the body is read
					// to its end first.
					if (code != HttpURLConnection.HTTP_ACCEPTED)
					{
						int len = 0;
						byte[] b = new byte[1024];
						while ((len = din.read(b)) > 0)
							;
						RemoteException ex = new RemoteException("Unexcepted server code :" + code);
						// Only 503 is flagged retryable; any other status fails outright.
						ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
						throw ex;
					}
					// readUTF reads a two-byte length and then that many bytes of modified UTF-8.
					String token = din.readUTF();
					return token;
				}
				finally
				{
					din.close();
				}
			}
			catch (IOException e)
			{
				// HttpURLConnection throws on error status codes. The error stream is then read
				// out before failing.
				InputStream es = con.getErrorStream();
				if (es != null)
				{
					int len = 0;
					byte[] b = new byte[1024];
					while ((len = es.read(b)) > 0)
						;
					es.close();
				}
				// A status of 400 or more becomes a RemoteException here; otherwise the
				// IOException is rethrown and the outer catch marks it retryable.
				if (code >= 400)
				{
					RemoteException ex = new RemoteException("Unexcepted server code :" + code);
					ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
					throw ex;
				}
				throw e;
			}
		}
		catch (Throwable e)
		{
			// Connection failures, timeouts and rethrown IOExceptions all become retryable; any
			// other Throwable is passed to RemoteException.wrap without that flag.
			if (e instanceof IOException)
			{
				RemoteException ex = new RemoteException(e);
				ex.setRetryable(true);
				throw ex;
			}
			throw RemoteException.wrap(e);
		}
		finally
		{
			// Runs on every path, so each call uses and drops its own connection.
			if (con != null)
				con.disconnect();

		}
	}

	/**
	 * Sends the token, hashed, with action ReleaseCommunicationToken and reads the reply only to
	 * drain it; this method never flags a failure as retryable.
	 */
	protected void releaseCommunicationToken(ServerInfo info, String token) throws RemoteException
	{
		HttpURLConnection con = null;
		try
		{
			con = openConnection(info, true, true);
			con.setDoOutput(true);

			DataOutputStream dout = openRequest(con, info, "ReleaseCommunicationToken");
			// The token goes over the wire only as FileHasher.hash of it, as in execute.
			dout.writeUTF(FileHasher.hash(token));
			dout.flush();
			dout.close();

			int code = con.getResponseCode();
			try
			{
				InputStream is = con.getInputStream();
				int len = 0;
				byte[] b = new byte[1024];
				while ((len = is.read(b)) > 0)
					;
				is.close();
			}
			catch (IOException e)
			{
				InputStream es = con.getErrorStream();
				if (es != null)
				{
					int len = 0;
					byte[] b = new byte[1024];
					while ((len = es.read(b)) > 0)
						;
					es.close();
				}
				// Unlike the other calls, no status check is made here; the IOException goes
				// straight to RemoteException.wrap.
				throw e;
			}

			// Checked only after the body is drained, so a non-202 reply still consumes its
			// response before failing.
			if (code != HttpURLConnection.HTTP_ACCEPTED)
				throw new RemoteException("Unexcepted server code :" + code);
		}
		catch (Throwable e)
		{
			throw RemoteException.wrap(e);
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Body after the header is the hashed token, the function name, the payload length as a
	 * four-byte int, then the payload; a reply of status 202 holds a four-byte length and that
	 * many bytes. For a 3-byte payload the body ends with the int 3 and those 3 bytes; a null
	 * payload fails at data.length and is passed to RemoteException.wrap.
	 */
	protected byte[] execute(ServerInfo info, String function, String token, byte[] data, boolean conTimeout, boolean readTimeout) throws RemoteException
	{
		HttpURLConnection con = null;
		try
		{
			// The two flags choose whether the configured connect and read timeouts are applied;
			// without them the connection has no timeout set.
			con = openConnection(info, conTimeout, readTimeout);
			con.setDoOutput(true);
			con.setDoInput(true);

			DataOutputStream dout = openRequest(con, info, "Execute");
			dout.writeUTF(FileHasher.hash(token));
			dout.writeUTF(function);
			dout.writeInt(data.length);
			dout.write(data);
			dout.flush();
			dout.close();

			int code = con.getResponseCode();
			try
			{
				DataInputStream din = new DataInputStream(con.getInputStream());
				try
				{
					if (code != HttpURLConnection.HTTP_ACCEPTED)
					{
						byte[] b = new byte[1024];
						int len = 0;
						while ((len = din.read(b)) > 0)
							;
						RemoteException ex = new RemoteException("Unexcepted server code :" + code);
						ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
						throw ex;
					}
					// readFully blocks until length bytes arrive; a shorter body raises
					// EOFException, an IOException, which the catch below handles.
					int length = din.readInt();
					byte[] ret = new byte[length];
					din.readFully(ret);
					return ret;
				}
				finally
				{
					din.close();
				}
			}
			catch (IOException e)
			{
				InputStream es = con.getErrorStream();
				if (es != null)
				{
					int len = 0;
					byte[] b = new byte[1024];
					while ((len = es.read(b)) > 0)
						;
					es.close();
				}
				if (code >= 400)
				{
					RemoteException ex = new RemoteException("Unexcepted server code :" + code);
					ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
					throw ex;
				}
				throw e;
			}
		}
		catch (Throwable e)
		{
			if (e instanceof IOException)
			{
				RemoteException ex = new RemoteException(e);
				ex.setRetryable(true);
				throw ex;
			}
			throw RemoteException.wrap(e);
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Returns the stream flushed but open, so the caller appends its payload and closes it. Each
	 * writeUTF field must encode to at most 65535 bytes, and a null client name or access key
	 * fails here.
	 */
	protected DataOutputStream openRequest(HttpURLConnection con, ServerInfo info, String action) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(con.getOutputStream());
		// Every request begins with this same fixed string, so changing it changes the first field
		// each server receives.
		dout.writeUTF("AjkdsXASD3414.321kj_dasd"); // The magic number
		dout.writeUTF(info.getClientName());
		dout.writeUTF(action);
		dout.writeUTF(info.getAccessKey());
		dout.flush();
		return dout;
	}

	protected DataOutputStream openPlainConnection(ServerInfo info) throws IOException
	{
		// No timeouts are set, unlike openConnection.
		URL url = new URL(info.getUrl());
		// The URLConnection is not returned, so a caller gets only the output stream and cannot
		// read a reply through this method.
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		DataOutputStream dout = new DataOutputStream(connection.getOutputStream());
		return dout;
	}

	/**
	 * The cast needs an HTTP or HTTPS URL; another scheme fails with ClassCastException, which the
	 * callers' outer catch wraps.
	 */
	protected HttpURLConnection openConnection(ServerInfo info, boolean conTimeout, boolean readTimeout) throws MalformedURLException, IOException
	{
		URL url = new URL(info.getUrl());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Both values are milliseconds taken from the shared AsyncConfig, whose defaults are
		// 180000 for connect and 600000 for read.
		if (conTimeout)
			con.setConnectTimeout(getConfig().getConnectTimeout());
		if (readTimeout)
			con.setReadTimeout(getConfig().getReadTimeout());
		return con;
	}

	/**
	 * Same exchange as execute but without a token or function name: the header with action
	 * ExecuteRsa, then the payload length and the payload bytes.
	 */
	protected byte[] executeRsa(ServerInfo info, byte[] data, boolean conTimeout, boolean readTimeout) throws RemoteException
	{
		HttpURLConnection con = null;
		try
		{
			con = openConnection(info, conTimeout, readTimeout);
			con.setDoOutput(true);
			con.setDoInput(true);

			DataOutputStream dout = openRequest(con, info, "ExecuteRsa");

			dout.writeInt(data.length);
			dout.write(data);
			dout.flush();
			dout.close();

			int code = con.getResponseCode();
			try
			{
				DataInputStream din = new DataInputStream(con.getInputStream());
				try
				{
					if (code != HttpURLConnection.HTTP_ACCEPTED)
					{
						int len = 0;
						byte[] b = new byte[1024];
						while ((len = din.read(b)) > 0)
							;
						RemoteException ex = new RemoteException("Unexcepted server code :" + code);
						ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
						throw ex;
					}
					int length = din.readInt();
					byte[] ret = new byte[length];
					din.readFully(ret);
					return ret;
				}
				finally
				{
					din.close();
				}
			}
			catch (IOException e)
			{
				InputStream es = con.getErrorStream();
				if (es != null)
				{
					int len = 0;
					byte[] b = new byte[1024];
					while ((len = es.read(b)) > 0)
						;
					es.close();
				}
				if (code >= 400)
				{
					RemoteException ex = new RemoteException("Unexcepted server code :" + code);
					ex.setRetryable(code == HttpURLConnection.HTTP_UNAVAILABLE);
					throw ex;
				}
				throw e;
			}
		}
		catch (Throwable e)
		{
			if (e instanceof IOException)
			{
				RemoteException ex = new RemoteException(e);
				ex.setRetryable(true);
				throw ex;
			}
			throw RemoteException.wrap(e);
		}
		finally
		{
			if (con != null)
				con.disconnect();

		}
	}
}
