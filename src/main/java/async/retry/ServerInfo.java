package async.retry;

import java.util.Properties;

/**
 * A server that asynchronous requests are posted to: its name and address, and the name and
 * access key that this client gives it. A request kept for the retry thread stores it in its
 * info.properties.
 */
public class ServerInfo implements ServerDescriptor
{
	private static final String SERVER_NAME = "ServerInfo_serverName";
	private static final String URL = "ServerInfo_url";
	private static final String CLIENT_NAME = "ServerInfo_clientName";
	private static final String ACCESS_KEY = "ServerInfo_accessKey";

	private final String serverName;
	private final String url;
	private final String clientName;
	private final String accessKey;

	public ServerInfo(String serverName, String url, String clientName, String accessKey)
	{
		this.serverName = serverName;
		this.url = url;
		this.clientName = clientName;
		this.accessKey = accessKey;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getUrl()
	{
		return url;
	}

	public String getClientName()
	{
		return clientName;
	}

	public String getAccessKey()
	{
		return accessKey;
	}

	public void toProperties(Properties properties)
	{
		properties.setProperty(SERVER_NAME, serverName);
		properties.setProperty(URL, url);
		properties.setProperty(CLIENT_NAME, clientName);
		properties.setProperty(ACCESS_KEY, accessKey);
	}

	/**
	 * @return the server that the properties name, or null when one of its values is missing
	 */
	public static ServerInfo fromProperties(Properties properties)
	{
		String serverName = properties.getProperty(SERVER_NAME);
		String url = properties.getProperty(URL);
		String clientName = properties.getProperty(CLIENT_NAME);
		String accessKey = properties.getProperty(ACCESS_KEY);
		if (serverName == null || url == null || clientName == null || accessKey == null)
			return null;
		return new ServerInfo(serverName, url, clientName, accessKey);
	}

	@Override
	public String toString()
	{
		return serverName + " (" + url + ") as " + clientName;
	}
}
