/*
 * Callback for each form reference, given its id, holding object and property name.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

interface ReferenceVisitor {
    void visit(String id, JsonObject object, String propertyName);
}
