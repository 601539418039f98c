package platform.resource;

import java.util.Locale;

/**
 * Chooses the language of the server's texts: the language tag in the system property
 * vpserver.locale (e.g. "de" or "zh-TW") when set, otherwise the JVM's default.
 */
public class ResourceInitializer {

	private ResourceInitializer() {
	}

	public static void init() {
		String tag = System.getProperty("vpserver.locale");
		Locale locale = tag == null || tag.trim().length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(tag.trim());
		ResourceConfigProvider.getInstance().setLocale(locale);
	}
}
