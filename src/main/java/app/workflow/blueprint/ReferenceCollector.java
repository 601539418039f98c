/*
 * Appends each referenced id to newIds once, skipping ids already in knownIds; WorkflowExporter
 * passes visited form ids, so each form is loaded only once.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

import java.util.Collection;

final class ReferenceCollector implements ReferenceVisitor {
    final Collection<String> knownIds, newIds;
    ReferenceCollector(Collection<String> knownIds, Collection<String> newIds) {
        this.knownIds = knownIds;
        this.newIds = newIds;
    }
    @Override
    public void visit(String id, JsonObject object, String propertyName) {
        if (!knownIds.contains(id) && !newIds.contains(id)) {
            newIds.add(id);
        }
    }
}
