package async.retry;

import java.util.Properties;

/**
 * Execution info of an asynchronous request handled by the retry thread.
 */
public class AsyncExecuteInfo
{
	/**
	 * Keys for toProperties and fromProperties. Renaming one stops fromProperties reading files
	 * already stored under the old key.
	 */
	public static final String ID = "AsyncExecuteInfo_id";
	public static final String STATE = "AsyncExecuteInfo_state";
	public static final String RETRY_COUNT = "AsyncExecuteInfo_retryCount";

	/**
	 * Stored as decimal text, so changing a value changes the meaning of saved state.
	 */
	public final static short STATE_NEW = 0;
	public final static short STATE_RUNNING = 1;
	public final static short STATE_SUCCESS = 2;
	public final static short STATE_FAILED = 3;
	public final static short STATE_REMOVED = 4;

	private final String id;
	private short state = STATE_NEW;
	private int retryCount;
	private ServerDescriptor serverInfo;

	/**
	 * Initialize a new Async Execute Info with specified id.
	 * 
	 * @param id The id of the async execute info
	 */
	public AsyncExecuteInfo(String id)
	{
		this.id = id;
	}

	/**
	 * Get the Id of the request
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Get the state of the request.
	 * 
	 * @see #STATE_NEW
	 * @see #STATE_RUNNING
	 * @see #STATE_SUCCESS
	 * @see #STATE_FAILED
	 * @see #STATE_REMOVED
	 */
	public short getState()
	{
		return state;
	}

	/**
	 * Get the retry count of the request.
	 */
	public int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * Set the state of the request.
	 * 
	 * @param state The state of the request.
	 * @see #STATE_NEW
	 * @see #STATE_RUNNING
	 * @see #STATE_SUCCESS
	 * @see #STATE_FAILED
	 * @see #STATE_REMOVED
	 */
	void setState(short state)
	{
		// Any short is accepted, not only the STATE_ constants.
		this.state = state;
	}

	/**
	 * Set the retry count of the request.
	 * 
	 * @param retryCount The retry count of the request.
	 */
	void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	/**
	 * Convert the async execute info into the properties.
	 * 
	 * @param properties The properties to be convert.
	 */
	public void toProperties(Properties properties)
	{
		// Properties rejects null values, so an instance with a null id throws
		// NullPointerException here.
		properties.setProperty(ID, id);
		// For example STATE_FAILED is written as "3", which fromProperties reads back with
		// Short.parseShort.
		properties.setProperty(STATE, state + "");
		properties.setProperty(RETRY_COUNT, retryCount + "");
	}

	/**
	 * Restore the async execute info from the properties.
	 * 
	 * @param properties The properties which containing the info of the async execute info.
	 */
	public static AsyncExecuteInfo fromProperties(Properties properties)
	{
		String id = properties.getProperty(ID);
		AsyncExecuteInfo exeInfo = new AsyncExecuteInfo(id);
		// A missing STATE or RETRY_COUNT key makes parsing throw NumberFormatException. serverInfo
		// is never restored from properties.
		exeInfo.setState(Short.parseShort(properties.getProperty(STATE)));
		exeInfo.setRetryCount(Integer.parseInt(properties.getProperty(RETRY_COUNT)));
		return exeInfo;
	}

	public void setServerInfo(ServerDescriptor serverInfo)
	{
		this.serverInfo = serverInfo;
	}

	public ServerDescriptor getServerInfo()
	{
		return serverInfo;
	}
}
