package app.workflow.blueprint;

import com.vp.vpserver.server.model.TWProject;

import app.workflow.convert.WorkflowLoader;
import app.workflow.convert.WorkflowExporter;
import common.diagram.DiagramXmlCodec;

public class WorkflowUtils {

	/**
	 * Runs the legacy workflow export.
	 */
	@Deprecated
	public static void runLegacy(String model, int initialVersion, String fileName,
			LegacyWorkflowHandler handler, String[] userIds) {
		app.workflow.blueprint.WorkflowExporter.exportWorkflow(initialVersion, model, fileName, handler, userIds);
	}
	
	/**
	 * Parses the diagram xml, builds the workflow model from the content repository at endpoint
	 * and exports it. Problems found on the way are collected in errorOut.
	 */
	public static String validateAndExport(String endpoint, int organizationId, 
			TWProject modelNo, String xml, String outputFilePath, ValidationResult errorOut) {
		// Runs inside out: the xml is parsed, the model is built from endpoint for organizationId,
		// then exported. The returned string is whatever the exporter returns.
		return WorkflowExporter.exportWorkflow(modelNo,
				WorkflowLoader.buildModel(DiagramXmlCodec.parse(xml), organizationId, endpoint), endpoint,
				organizationId, errorOut);
	}
}
