package async.retry;

/**
 * Configuration of the async requests and the retry thread.
 */
public class AsyncConfig implements Cloneable
{
	private String webmasterEmail = "webmaster@company.example";
	private int maxRetries = 10;
	private int retryIntervalSec = 30;
	/**
	 * RetryThread retries a directory only while its stored count is below this value.
	 */
	private int maxRetryCount = 30;
	/**
	 * RetryThread sleeps this long between passes, for example 60 seconds, which is 60000 ms.
	 */
	private int retryDelaySec = 60;

	/**
	 * 180000 ms is 3 minutes and the read timeout below is 10 minutes. Each applies only when
	 * openConnection is asked for it.
	 */
	private int connectTimeoutMs = 180000;
	private int readTimeoutMs = 600000;

	private String asyncPersistentPath = null;

	/**
	 * Get the async persistent path
	 */
	public String getAsyncPersistentPath()
	{
		return asyncPersistentPath;
	}

	/**
	 * Set the async persistent path.
	 * 
	 * @param path The path for the persistent data.
	 */
	public void setAsyncPersistentPath(String path)
	{
		if (path == null)
			throw new IllegalArgumentException("AsyncPersistentPath cannot be null");
		// Only a changed path starts the retry thread. Repeating the current path does nothing.
		if (!(asyncPersistentPath == null ? false : asyncPersistentPath.equals(path)))
		{
			this.asyncPersistentPath = path;
			// start the retry thread if it is not running
			AsyncClient.getInstance().startRetryThreadNow();
		}
	}

	/**
	 * Get the max retries.
	 */
	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Set the max retries
	 * 
	 * @param maxRetries The max retries to set
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	/**
	 * Get the retry interval in seconds.
	 */
	public int getRetryIntervalSec()
	{
		return retryIntervalSec;
	}

	/**
	 * The retry interval in seconds.
	 * 
	 * @param retryIntervalSec The retry interval in seconds
	 */
	public void setRetryIntervalSec(int retryIntervalSec)
	{
		this.retryIntervalSec = retryIntervalSec;
	}

	/**
	 * Get the max retry count.
	 */
	public int getMaxRetryCount()
	{
		return maxRetryCount;
	}

	/**
	 * Set the max retry count.
	 * 
	 * @param maxRetryCount The max retry count.
	 */
	public void setMaxRetryCount(int maxRetryCount)
	{
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 * Get the retry delay in seconds.
	 */
	public int getRetryDelaySec()
	{
		return retryDelaySec;
	}

	/**
	 * Set the retry delay in seconds.
	 */
	public void setRetryDelaySec(int retryDelaySec)
	{
		this.retryDelaySec = retryDelaySec;
	}

	/**
	 * Get the webmaster email.
	 */
	public String getEmail()
	{
		return webmasterEmail;
	}

	/**
	 * Set the webmaster email
	 * 
	 * @param webmasterEmail The webmaster email
	 */
	public void setEmail(String webmasterEmail)
	{
		this.webmasterEmail = webmasterEmail;
	}

	public int getConnectTimeout()
	{
		return connectTimeoutMs;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeoutMs = connectTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeoutMs;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeoutMs = readTimeout;
	}

	/**
	 * Get the async config copy
	 * 
	 * @return return the current async config copy.
	 */
	public AsyncConfig copy() throws CloneNotSupportedException
	{
		// A shallow clone suffices because every field is a primitive or an immutable String.
		return (AsyncConfig) super.clone();
	}
}
