/*
 * Gathers the distinct non-empty texts of a pages JSON document in first-seen order: each page
 * name, each item's title text and, for text items, their value.
 */
package app.publish;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

public class PagesTextExtractor implements NameSource {
	private String json;
	public PagesTextExtractor(String json) {
		this.json = json;
	}
	public void addNonEmpty(Set<String> set, String text) {
		if (text != null && text.length() > 0) {
			set.add(text);
		}
	}
	@Override
	public String[] collectNames() {
		Set<String> set = new LinkedHashSet<>();
		JsonElement element = new JsonParser().parse(json);
		JsonObject root = element.getAsJsonObject();
		// The root must have pages, and every page needs name and items; Gson returns null for a
		// missing member, so its absence throws here.
		JsonArray pages = root.get("pages").getAsJsonArray();
		for (JsonElement pageElement : pages) {
			JsonObject page = pageElement.getAsJsonObject();
			addNonEmpty(set, page.get("name").getAsString());
			JsonArray items = page.get("items").getAsJsonArray();
			for (JsonElement itemElement : items) {
				JsonObject item = itemElement.getAsJsonObject();
				// An item's value is read only when the item also has a title, so a text item
				// without a title contributes nothing.
				if (item.has("title")) {
					addNonEmpty(set, item.get("title").getAsJsonObject().get("text").getAsString());
					if (item.has("t") && "text".equals(item.get("t").getAsString())) {
						addNonEmpty(set, item.get("value").getAsString());
					}
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}
}
