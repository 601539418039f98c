/*
 * Helpers for duplicating a workflow. duplicateWorkflow parses the workflow JSON, and when its
 * diagram field is an object, copies that diagram's current revision into parentFolderId through
 * WDProjectResource. It then points the diagram's id and uuid at the copy. The result is always
 * marked draft, with processDefinitionKey removed. duplicateWorkflowDiagram hands the diagram XML
 * to ModelSyncer for conversion into the target project and folder.
 */
package com.vp.vpserver.server.diagram.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramRevision;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.orm.PersistentException;

import app.project.ModelSyncer;

public class WorkflowUtil {

	public static String duplicateWorkflow(WDProjectResource projectResource, int parentFolderId, int projectId, String workflowJson) throws UnsupportedEncodingException, FileNotFoundException, IOException, PersistentException {
		JsonParser parser = new JsonParser();
		JsonObject workflowObject = parser.parse(workflowJson).getAsJsonObject();
		JsonElement diagramElement = workflowObject.get("diagram");
		if (diagramElement.isJsonObject()) {
			JsonObject diagramObject = diagramElement.getAsJsonObject();
			int diagramId = diagramObject.get("id").getAsInt();
			WebDiagramRevision diagramRevision = WDProjectResource.getWebDiagramRevision(projectId, diagramId, null, false);
			// The copy keeps the source diagram's name and is placed in parentFolderId of the same
			// project.
			WebDiagram webDiagram = projectResource.copyDiagramRevision(projectId, diagramId, diagramRevision.getDiagram().getName(), parentFolderId, diagramRevision, false);

			diagramObject.addProperty("id", webDiagram.getDiagramId());
			diagramObject.addProperty("uuid", webDiagram.getGalleryId());
		}
		
		// Status is overwritten to draft whatever the source held, and processDefinitionKey is
		// dropped so the copy does not carry the source's key.
		workflowObject.addProperty("status", "draft");
		workflowObject.remove("processDefinitionKey");
		
		return new Gson().toJson(workflowObject);
	}
	
	public static String duplicateWorkflowDiagram(String currentDiagramXML, int diagramProjectId, int webFolderId, String connection) {
		return new ModelSyncer().convertDiagramXml(connection, diagramProjectId, webFolderId, currentDiagramXML, null);
	}

}
