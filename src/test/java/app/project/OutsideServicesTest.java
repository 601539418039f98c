package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelIndex;
import app.workflow.convert.WorkflowLoader;
import common.diagram.DiagramXmlCodec;

/** The jobs that reach outside services, against their replacements in stubs/, on the server as jetty:run starts it. */
class OutsideServicesTest {

	@TempDir
	static Path folder;
	static WebApp app;
	static WebApp.Client admin;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		app.pointSettingsHere();
		admin = app.login("Admin", app.password("Admin"));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void modelsCopiedByModelSyncerAreReadBackByWorkflowLoader() {
		String repository = app.base + "/content-repository/";
		ModelWriter writer = new RepositoryModelWriter(repository, 1);
		writer.createModel2("s1", 0, "_ModelSchema", "_WorkflowDiagram", JsonParser.parseString("{\"props\":[]}").getAsJsonObject());
		writer.createModel2("s2", 0, "_ModelSchema", "_WorkflowUserTask",
				JsonParser.parseString("{\"props\":[{\"name\":\"assignee\",\"editorType\":\"text\"}]}").getAsJsonObject());
		writer.createModel2("d1", 1, "_WorkflowDiagram", "Leave request", new JsonObject());
		writer.createModel2("t1", 1, "_WorkflowUserTask", "Approve", JsonParser.parseString("{\"assignee\":\"bob\"}").getAsJsonObject());

		String xml = "<Diagram id=\"d1\" vpId=\"dv1\"><FlowNode id=\"t1\" vpId=\"tv1\" type=\"_WorkflowUserTask\" name=\"t1\"/></Diagram>";
		String copy = new ModelSyncer().convertDiagramXml(repository, 1, 2, xml, "_WorkflowDiagram");
		assertFalse(copy.contains("\"t1\""), copy);

		ModelIndex model = WorkflowLoader.buildModel(DiagramXmlCodec.parse(copy), InstanceConfig.getCurrentOrganizationId(), repository);
		assertEquals("Leave request", model.model.getElementName());
		GraphNode[] tasks = model.getAllNodes();
		assertEquals(1, tasks.length);
		assertEquals(ElementType.UserTask, tasks[0].getElement().type);
		assertEquals("bob", tasks[0].getElement().getStringProperty("assignee"));
	}
}
