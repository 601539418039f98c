package platform.resource;

import java.util.Locale;

/**
 * Tells which resource bundle holds the server's texts and in which language they are read: the
 * bundle "messages" on the class path, in the language ResourceInitializer chose (the JVM's
 * default until then).
 */
public class ResourceConfigProvider {

	private static final ResourceConfigProvider INSTANCE = new ResourceConfigProvider();

	private volatile ResourceConfig resourceConfig = new ResourceConfig("messages", Locale.getDefault());

	private ResourceConfigProvider() {
	}

	public static ResourceConfigProvider getInstance() {
		return INSTANCE;
	}

	public ResourceConfig getResourceConfig() {
		return resourceConfig;
	}

	void setLocale(Locale locale) {
		resourceConfig = new ResourceConfig(resourceConfig.getBaseName(), locale);
	}

	/** A resource bundle's base name and the language to read it in. */
	public static class ResourceConfig {

		private final String baseName;
		private final Locale locale;

		ResourceConfig(String baseName, Locale locale) {
			this.baseName = baseName;
			this.locale = locale;
		}

		public String getBaseName() {
			return baseName;
		}

		public Locale getLocale() {
			return locale;
		}
	}
}
