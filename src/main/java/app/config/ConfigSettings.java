package app.config;

import java.io.File;
import java.util.Properties;

/**
 * The settings of a hosted (cloud) server instance, read from vpository_config/instance.properties
 * under the server's base folder: storage folders, the Redis store and the URLs and secrets of the
 * companion services (forms, converters, render server, publish server).
 */
public class ConfigSettings
{
	private final Properties props;
	private final File baseFolder;

	ConfigSettings(Properties props, File baseFolder)
	{
		this.props = props;
		this.baseFolder = baseFolder;
	}

	private String get(String key)
	{
		String value = props.getProperty(key);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private int getInt(String key, int defaultValue)
	{
		String value = get(key);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * @return the instance's data folder (organizations live in instance/organization under it);
	 * "dataDir", by default the server's base folder
	 */
	public File getDataDir()
	{
		String dir = get("dataDir");
		return dir == null ? baseFolder : new File(dir);
	}

	/**
	 * @return the folder that new organizations' repositories are made in; "repositoryRoot", by
	 * default the repository folder of the data folder
	 */
	public File getRepositoryRoot()
	{
		String dir = get("repositoryRoot");
		return dir == null ? new File(getDataDir(), "repository") : new File(dir);
	}

	/**
	 * @return whether the log, temp and files folders come from this instance's settings rather
	 * than from the server record ("externalFolders")
	 */
	public boolean usesExternalFolders()
	{
		return "true".equalsIgnoreCase(get("externalFolders"));
	}

	public String getRedisHost()
	{
		String host = get("redis.host");
		return host == null ? "localhost" : host;
	}

	public int getRedisPort()
	{
		return getInt("redis.port", 6379);
	}

	/**
	 * @return the Redis password, or null when the store has none
	 */
	public String getRedisPassword()
	{
		return get("redis.password");
	}

	/**
	 * @return the base URL of the forms service, ending with "/" ("forms.url")
	 */
	public String getBaseUrl()
	{
		return withSlash(get("forms.url"));
	}

	/**
	 * @return the base URL of the document converter service, ending with "/" ("converter.url")
	 */
	public String getServiceUrl()
	{
		return withSlash(get("converter.url"));
	}

	/**
	 * @return the URL of the PDF converter, without a trailing "/" ("pdfConverter.url")
	 */
	public String getPdfConverterUrl()
	{
		String url = get("pdfConverter.url");
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * @return the render server URL used when the renderserver.url system property is not set
	 * ("renderServer.url"), or null
	 */
	public String getDefaultBaseUrl()
	{
		return get("renderServer.url");
	}

	/**
	 * @return the secret the render server appends to its User-Agent ("renderServer.secret"), or
	 * null when render server requests are not recognised
	 */
	public String getRenderServerSecret()
	{
		return get("renderServer.secret");
	}

	/**
	 * @return the seconds a diagram thumbnail export waits after a change ("thumbnail.delay", 60)
	 */
	public int getThumbnailDelay()
	{
		return getInt("thumbnail.delay", 60);
	}

	/**
	 * @return whether diagram exports load their page from the organization's CDN ("export.cdn")
	 */
	public boolean isExportCdnEnabled()
	{
		return "true".equalsIgnoreCase(get("export.cdn"));
	}

	/**
	 * @return the instance's license data as issued ("license"), or null
	 */
	public String getLicenseData()
	{
		return get("license");
	}

	/**
	 * @return the base URL of the publish (project authoring) server, without a trailing "/"
	 * ("publishServer.url")
	 */
	String getPublishServerUrl()
	{
		String url = get("publishServer.url");
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * @return the URL organization progress and account changes are reported to
	 * ("manager.url"), or null
	 */
	String getManagerUrl()
	{
		return get("manager.url");
	}

	/**
	 * @return the base URL of the office document converter (page images of Word, PowerPoint and
	 * Excel files), ending with "/" ("officeConverter.url")
	 */
	public String getOfficeConverterUrl()
	{
		return withSlash(getOr("officeConverter.url", "https://office-convert-api.acme-modeler.example/"));
	}

	/**
	 * @return the base URL of the slide video converter, ending with "/" ("slideConverter.url")
	 */
	public String getSlideConverterUrl()
	{
		return withSlash(getOr("slideConverter.url", "https://online-convert.example/"));
	}

	/**
	 * @return the base URL of the link preview (embed) service, ending with "/" ("embed.url")
	 */
	public String getEmbedUrl()
	{
		return withSlash(getOr("embed.url", "https://embed.acme-modeler.example/"));
	}

	/**
	 * @return the base URL of the public gallery, without a trailing "/" ("gallery.url"), or null
	 */
	public String getGalleryUrl()
	{
		String url = get("gallery.url");
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * @return the public key of the gallery, as Decryptor.loadKey reads it ("gallery.key"), or null
	 */
	public String getGalleryKey()
	{
		return get("gallery.key");
	}

	/**
	 * @return the base URL of the chat server, ending with "/" ("chat.url"), or null
	 */
	public String getChatUrl()
	{
		return withSlash(get("chat.url"));
	}

	private String getOr(String key, String defaultValue)
	{
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	boolean isOnlineEdition()
	{
		return "online".equalsIgnoreCase(get("edition"));
	}

	boolean isDemoMode()
	{
		return "true".equalsIgnoreCase(get("demo"));
	}

	boolean isOrganizationMode()
	{
		// an instance hosts organizations unless told otherwise
		return !"false".equalsIgnoreCase(get("organizationMode"));
	}

	private static String withSlash(String url)
	{
		return url == null || url.endsWith("/") ? url : url + "/";
	}
}
