/*
 * Gathers the distinct non-empty texts of a form schema JSON in first-seen order: for each DATAs
 * entry, its values, property titles, static texts, enum options and UI placeholders. Null or
 * empty input, or a root that is not an object, gives an empty array.
 */
package app.publish;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

public class SchemaTextSource implements NameSource {
	private String json;
	public SchemaTextSource(String json) {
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
		if (json == null || json.length() == 0) return set.toArray(new String[0]);
		
		JsonElement element = new JsonParser().parse(json);
		if (!element.isJsonObject()) return set.toArray(new String[0]);
		
		JsonObject root = element.getAsJsonObject();
		// Once past those checks, the root must have DATAs, and each entry must have values,
		// data.properties and uiData objects; a missing one throws.
		JsonArray datas = root.get("DATAs").getAsJsonArray();
		for (JsonElement dataElement : datas) {
			JsonObject data = dataElement.getAsJsonObject();
			
			// values
			JsonObject values = data.get("values").getAsJsonObject();
			for (String key : values.keySet()) {
				// JSON nulls are skipped; other values are read with getAsString, so they are
				// expected to be primitives.
				if (!values.get(key).isJsonNull()) {
					addNonEmpty(set, values.get(key).getAsString());
				}
			}
			
			// data.properties
			JsonObject properties = data.get("data").getAsJsonObject().get("properties").getAsJsonObject();
			for (String key : properties.keySet()) {
				JsonObject property = properties.get(key).getAsJsonObject();
				if (property.has("title") && !property.get("title").isJsonNull()) {
					addNonEmpty(set, property.get("title").getAsString());
				}
				
				// Static text sits under additionalProperties.staticText.text, and each level is
				// checked before it is read.
				if (property.has("additionalProperties")) {
					JsonObject additionalProperties = property.get("additionalProperties").getAsJsonObject();
					if (additionalProperties.has("staticText")) {
						JsonObject staticText = additionalProperties.get("staticText").getAsJsonObject();
						if (staticText.has("text") && !staticText.get("text").isJsonNull()) {
							addNonEmpty(set, staticText.get("text").getAsString());
						}
					}
				}
				
				if (property.has("enum")) {
					JsonArray enm = property.get("enum").getAsJsonArray();
					// Each non-null enum option becomes its own entry; for example, Low, null,
					// High adds Low and High.
					for (JsonElement e : enm) {
						if (!e.isJsonNull()) {
							addNonEmpty(set, e.getAsString());
						}
					}
				}
			}
			
			// uiData[id].ui:placeholder
			JsonObject uiData = data.get("uiData").getAsJsonObject();
			for (String key : uiData.keySet()) {
				JsonObject ui = uiData.get(key).getAsJsonObject();
				if (ui.has("ui:placeholder") && !ui.get("ui:placeholder").isJsonNull()) {
					addNonEmpty(set, ui.get("ui:placeholder").getAsString());
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}
}
