/*
 * Receives callbacks from WorkflowUtils.runLegacy and writes user schemas, user forms and models
 * into the arrays of the structure GalleryPublisher posts. User schemas are also recorded in the
 * publisher's modelSchemas, and built-in schemas and forms are ignored.
 */
package app.publish;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.workflow.blueprint.LegacyWorkflowHandler;

class PublishCollector implements LegacyWorkflowHandler {
	final GalleryPublisher publisher;
	final JsonArray schemaIds;
	final JsonArray userFormsArray;
	final JsonArray modelsArray;
	
	PublishCollector(
		GalleryPublisher publisher, 
		JsonArray schemaIds, 
		JsonArray userFormsArray, 
		JsonArray modelsArray) {
		this.publisher = publisher;
		this.schemaIds = schemaIds;
		this.userFormsArray = userFormsArray;
		this.modelsArray = modelsArray;
	}
	
	@Override
	public void addUserModelSchema(String uuid, JsonObject schemaElement) {
		publisher.modelSchemas.put(uuid, schemaElement);
		schemaIds.add(uuid);
	}

	@Override
	public void addBuiltInModelSchema(String uuid, JsonObject schemaElement) {
		
	}
	
	@Override
	public void addUserForm(String name, String uuid, String stringData) {
		JsonObject obj = new JsonObject();
		obj.addProperty("uuid", uuid);
		obj.addProperty("name", name);
		userFormsArray.add(obj);
	}
	
	@Override
	public void addBuiltInForm(String name, String uuid, String stringData) {
		
	}
	
	@Override
	public void addModel(String modelType, String uuid, JsonObject modelElement) {
		modelsArray.add(modelElement);
	}
}
