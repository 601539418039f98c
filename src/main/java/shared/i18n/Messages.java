package shared.i18n;

import platform.ResourceBundleLoader;

/**
 * Translates the texts the server shows to users. A text is its own key: the translation comes
 * from the server's resource bundle (see platform.ResourceBundleLoader), and a text without one
 * is shown as it is.
 */
public class Messages {

	private static final Messages INSTANCE = new Messages();

	private Messages() {
	}

	public static Messages getInstance() {
		return INSTANCE;
	}

	public String translate(String text) {
		String translated = ResourceBundleLoader.getText(text);
		return translated != null ? translated : text;
	}
}
