/*
 * Overwrites each visited reference property with the value mapped from its current id, leaving
 * the property unchanged when the map has no entry.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

import java.util.Map;

final class MapPropertyFiller implements ReferenceVisitor {
    final Map<String,String> props;
    MapPropertyFiller(Map<String,String> props) {
        this.props = props;
    }
    @Override
    public void visit(String key, JsonObject object, String propertyName) {
        String value = props.get(key);
        if (value != null) {
            object.addProperty(propertyName, value);
        }
    }
}
