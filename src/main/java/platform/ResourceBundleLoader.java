package platform;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import core.log.Log2;
import platform.resource.ResourceConfigProvider.ResourceConfig;

/**
 * Holds the resource bundle of the server's texts. Without a bundle (none loaded yet, or none on
 * the class path) texts are shown as written in the code.
 */
public class ResourceBundleLoader {

	private static volatile ResourceBundle bundle;

	private ResourceBundleLoader() {
	}

	/** Loads the bundle the configuration names, replacing the one loaded before. */
	public static void initResources(ResourceConfig config) {
		try {
			bundle = ResourceBundle.getBundle(config.getBaseName(), config.getLocale());
		} catch (MissingResourceException e) {
			bundle = null;
			Log2.debug("No resource bundle " + config.getBaseName() + " for " + config.getLocale());
		}
	}

	/**
	 * @return the text of the key in the loaded bundle, or null when there is none
	 */
	public static String getText(String key) {
		ResourceBundle b = bundle;
		if (b == null || !b.containsKey(key)) {
			return null;
		}
		return b.getString(key);
	}
}
