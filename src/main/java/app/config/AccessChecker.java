package app.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import app.project.InstanceConfig;
import core.log.Log2;

/**
 * The hosted (cloud) instance this server runs as. It exists only when the server's base folder
 * has vpository_config/instance.properties; on a plain teamwork server {@link #getInstance()} is
 * null and the static checks answer false.
 */
public class AccessChecker
{
	private static final String CONFIG_FOLDER = "vpository_config";
	private static volatile AccessChecker instance;
	private static volatile boolean loaded;

	private final ConfigSettings config;
	private final List<String> commonWords;

	private AccessChecker(ConfigSettings config, List<String> commonWords)
	{
		this.config = config;
		this.commonWords = commonWords;
	}

	/**
	 * Reads the instance settings on first use, once InstanceConfig knows the base folder.
	 *
	 * @return the instance, or null when the server is not a hosted instance
	 */
	public static AccessChecker getInstance()
	{
		if (!loaded)
		{
			synchronized (AccessChecker.class)
			{
				if (!loaded && InstanceConfig.getInstance() != null)
				{
					instance = load(new File(InstanceConfig.getInstance().getBaseFolder()));
					loaded = true;
				}
			}
		}
		return instance;
	}

	private static AccessChecker load(File baseFolder)
	{
		File file = new File(new File(baseFolder, CONFIG_FOLDER), "instance.properties");
		if (!file.isFile())
		{
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			Log2.error(e);
			return null;
		}
		return new AccessChecker(new ConfigSettings(props, baseFolder), loadCommonWords(new File(new File(baseFolder, CONFIG_FOLDER), "common_words.txt")));
	}

	/**
	 * One word a line; kept lower-cased and sorted so that it can be binary-searched.
	 */
	private static List<String> loadCommonWords(File file)
	{
		List<String> words = new ArrayList<String>();
		if (file.isFile())
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					String word = line.trim().toLowerCase(Locale.ROOT);
					if (word.length() > 0)
					{
						words.add(word);
					}
				}
			}
			catch (IOException e)
			{
				Log2.error(e);
			}
		}
		Collections.sort(words);
		return Collections.unmodifiableList(words);
	}

	public ConfigSettings getConfig()
	{
		return config;
	}

	/**
	 * @return common words that make a weak password, lower-cased and in natural order
	 */
	public List<String> getCommonWords()
	{
		return commonWords;
	}

	/**
	 * @return whether the instance runs the online edition
	 */
	public boolean isOnlineEdition()
	{
		return config.isOnlineEdition();
	}

	/**
	 * @return whether the server hosts organizations (workspaces)
	 */
	public static boolean isOrganizationMode()
	{
		AccessChecker checker = getInstance();
		return checker != null && checker.config.isOrganizationMode();
	}

	/**
	 * @return whether the instance is a public demo, where assets are served without a session
	 */
	public static boolean isDemoMode()
	{
		AccessChecker checker = getInstance();
		return checker != null && checker.config.isDemoMode();
	}

	/**
	 * @return the base URL of the publish server, or null when there is none
	 */
	public static String getPublishServerBaseUrl()
	{
		AccessChecker checker = getInstance();
		return checker == null ? null : checker.config.getPublishServerUrl();
	}
}
