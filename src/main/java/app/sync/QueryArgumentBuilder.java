package app.sync;

import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Completes a query field template such as "VPUserInfo: allVPUserInfos%s { name }" into a query
 * document: the "%s" becomes the argument list and the field is wrapped in braces.
 */
public class QueryArgumentBuilder {

	private final String template;
	private final Map<String, Object> arguments = new LinkedHashMap<String, Object>();

	public QueryArgumentBuilder(String template) {
		this.template = template;
	}

	/**
	 * Adds the arguments; null values are left out. Texts are written as quoted GraphQL strings,
	 * numbers and booleans as they are.
	 */
	public QueryArgumentBuilder addArguments(Map<String, Object> values) {
		for (Map.Entry<String, Object> value : values.entrySet()) {
			if (value.getValue() != null) {
				arguments.put(value.getKey(), value.getValue());
			}
		}
		return this;
	}

	/**
	 * For example "(twProjectId: \"p1\", from: 1700000000000)" in place of "%s", inside "{ }";
	 * without arguments "%s" is dropped.
	 */
	public String build() {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Object> argument : arguments.entrySet()) {
			list.append(list.length() == 0 ? "(" : ", ").append(argument.getKey()).append(": ");
			Object value = argument.getValue();
			if (value instanceof Number || value instanceof Boolean) {
				list.append(value);
			} else {
				list.append(new JsonPrimitive(value.toString()).toString());
			}
		}
		if (list.length() > 0) {
			list.append(')');
		}
		return "{\n" + template.replace("%s", list.toString()) + "\n}";
	}
}
