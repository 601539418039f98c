package app.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The placeholders of a mail template (for example "${userName}") with the text that replaces them.
 */
public class TemplateVariables {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * @param name the placeholder as it stands in the template, e.g. "${userName}"
	 * @param value its replacement; null replaces it with nothing
	 */
	public void put(String name, String value) {
		values.put(name, value == null ? "" : value);
	}

	/**
	 * @return the template with every placeholder replaced literally by its value
	 */
	public String apply(String template) {
		if (template == null) {
			return null;
		}
		String text = template;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}
}
