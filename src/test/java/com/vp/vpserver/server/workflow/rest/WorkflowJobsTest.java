/*
 * Runs the server's workflow GraphQL endpoint end to end against one app started in a temporary
 * folder, with two signed-in clients, Admin and vpuser. Each client carries a bearer token from
 * the upload-token endpoint, and id reads the engine user id back out of that token. Tests deploy
 * a two-step BPMN process with deploy, start instances with startInstance and read open tasks with
 * tasks, then claim, complete or send back those tasks; others export repository-backed workflow
 * diagrams to BPMN or publish a workflow to the gallery. Every request goes through graphql, which
 * requires HTTP 200, and gql also requires no errors before returning the data object. The app,
 * clients and repository are static state shared by all tests, and the tests use distinct process
 * keys, model ids and project ids.
 */
package com.vp.vpserver.server.workflow.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.auth0.jwt.JWT;

import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.WebDiagram;

import app.project.OutsideServicesTest;
import app.project.RepositoryModelWriter;
import app.project.WebApp;

/** The workflow jobs through /rest/workflow/graphql, with the bearer token a signed-in user gets; a diagram exported to it, a workflow published. */
class WorkflowJobsTest {

	/**
	 * Static, so JUnit makes one directory for the whole class, and the app lives in it for every
	 * test.
	 */
	@TempDir
	static Path folder;
	static WebApp app;
	/**
	 * Both are set by bearer in start, so each carries an Authorization header that id depends on.
	 */
	static WebApp.Client admin, user;

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		app.pointSettingsHere();
		// The password comes from the app, and bearer then adds the token header that later
		// requests and id rely on.
		admin = bearer(app.login("Admin", app.password("Admin")));
		user = bearer(app.login("vpuser", app.password("vpuser")));
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void bpmnWithoutTimeToLiveRunsToItsEndClaimedByAUserInNoGroup() throws Exception {
		// The ${writer} expression is filled from the instance variable writer, which is set to
		// vpuser's id, so vpuser is named as candidate for both tasks.
		deploy(user, "review", "camunda:candidateUsers=\"${writer}\"");
		String instance = startInstance(user, "review", "writer", id(user));
		// Walks the two user tasks in process order; after Check is completed the instance reaches
		// its end event.
		for (String step : new String[] { "Write", "Check" }) {
			// Index 0 assumes a task is open; an empty list makes getJSONObject throw.
			JSONObject task = tasks(user, instance).getJSONObject(0);
			assertEquals(step, task.getString("name"));
			String claimed = "mutation { claimTask(id: \"" + task.getString("id") + "\", userId: \"" + id(user) + "\") { assignee } }";
			assertEquals(id(user), gql(user, claimed).getJSONObject("claimTask").getString("assignee"));
			gql(user, "mutation { completeTask(id: \"" + task.getString("id") + "\") { instanceId } }");
		}
		// The id is matched with its quotes so that a longer id containing it does not count.
		assertTrue(gql(user, "{ finishedProcessInstances(key: \"review\") { id } }").toString().contains("\"" + instance + "\""));
	}

	@Test
	void sendBackAnswersTheTaskOfItsOwnInstanceWhileAnotherWaitsAtThatStep() throws Exception {
		deploy(admin, "sendBack", "camunda:candidateUsers=\"${writer}\"");
		// Two instances of one process, both waiting at Write, so the send-back below can be
		// checked against the wrong instance.
		String first = startInstance(admin, "sendBack", "writer", id(admin));
		String second = startInstance(admin, "sendBack", "writer", id(admin));
		// Completing Write in the first instance moves it to Check while the second stays at
		// Write.
		gql(admin, "mutation { completeTask(id: \"" + tasks(admin, first).getJSONObject(0).getString("id") + "\") { instanceId } }");
		JSONObject check = tasks(admin, first).getJSONObject(0);
		assertEquals("Check", check.getString("name"));

		// The task returned must be Write in the first instance, not the second instance's Write
		// task that also exists.
		JSONObject back = gql(admin, "mutation { sendBackTask(id: \"" + check.getString("id") + "\") { id name processInstanceId } }").getJSONObject("sendBackTask");
		assertEquals("Write", back.getString("name"));
		assertEquals(first, back.getString("processInstanceId"));
		// The returned id is the first open task now listed for that instance.
		assertEquals(back.getString("id"), tasks(admin, first).getJSONObject(0).getString("id"));
		assertEquals("Write", tasks(admin, second).getJSONObject(0).getString("name"));
	}

	@Test
	void usersAndGroupsAreTheServersMembersAndGroups() throws Exception {
		// Admin creates group Reviewers with itself as the only member; the response's value field
		// is the new group id.
		String group = new JSONObject(admin.json("POST", "/rest/admin/groups", "{\"name\":\"Reviewers\",\"members\":[{\"id\":" + id(admin) + "}]}").body).getString("value");
		String groups = gql(user, "{ groups(name: \"Reviewers\") { id users { id } } }").toString();
		// Exact string match, so it needs exactly one group named Reviewers with one member, and
		// this key order.
		assertEquals("{\"groups\":[{\"id\":\"" + group + "\",\"users\":[{\"id\":\"" + id(admin) + "\"}]}]}", groups);
		assertEquals(group, gql(user, "{ user(id: \"" + id(admin) + "\") { groups { id } } }").getJSONObject("user").getJSONArray("groups").getJSONObject(0).getString("id"));

		deploy(admin, "grouped", "camunda:candidateGroups=\"${team}\"");
		// The team variable holds the group id, so only members of Reviewers are candidates.
		String task = tasks(admin, startInstance(admin, "grouped", "team", group)).getJSONObject(0).getString("id");
		// graphql rather than gql, as this request is expected to come back with errors while
		// still answering HTTP 200.
		JSONObject refused = graphql(user, "mutation { claimTask(id: \"" + task + "\", userId: \"" + id(user) + "\") { assignee } }", null);
		assertTrue(refused.toString().contains("You have no permission to claim this task."), refused.toString());
		String claimed = "mutation { claimTask(id: \"" + task + "\", userId: \"" + id(admin) + "\") { assignee } }";
		assertEquals(id(admin), gql(admin, claimed).getJSONObject("claimTask").getString("assignee"));
	}

	@Test
	void workflowIdGivenAsTextStillNeedsTheInitiatePermission() throws Exception {
		// Empty candidates leave both user tasks with no candidate attributes.
		deploy(user, "guarded", "");
		// The _workflowId variable is sent as a string; the server must still refuse to start the
		// instance for vpuser.
		JSONObject refused = graphql(user, "mutation { createProcessInstanceByKey(key: \"guarded\", variables: [{key: \"_workflowId\", value: \"77\"}]) { instanceId } }", null);
		assertTrue(refused.toString().contains("You have no permission to initiate this process."), refused.toString());
	}

	@Test
	void workflowDiagramExportsToBpmnThatDeploysAndRuns() throws Exception {
		// Model ids match the name attributes of the diagram XML below, which is how each node and
		// connection finds its model.
		model("leave", "_WorkflowDiagram", "Leave request", "{}");
		model("s1", "_WorkflowStart", "Ask", "{}");
		model("t1", "_WorkflowUserTask", "Approve", "{\"assignedTo\":\"-101\"}");
		model("e1", "_WorkflowEnd", "Done", "{}");
		model("f1", "_WorkflowFlow", "", "{}");
		model("f2", "_WorkflowFlow", "", "{}");
		// FlowNodes are joined by id through the from and to attributes of the connections, giving
		// start to Approve to end.
		String xml = "<Diagram id=\"leave\"><FlowNode id=\"a\" type=\"_WorkflowStart\" name=\"s1\"/>"
				+ "<FlowNode id=\"b\" type=\"_WorkflowUserTask\" name=\"t1\"/><FlowNode id=\"c\" type=\"_WorkflowEnd\" name=\"e1\"/>"
				+ "<Connection id=\"x\" type=\"_WorkflowFlow\" name=\"f1\" from=\"a\" to=\"b\"/>"
				+ "<Connection id=\"y\" type=\"_WorkflowFlow\" name=\"f2\" from=\"b\" to=\"c\"/></Diagram>";
		// Raw XML is posted to the export endpoint, which answers JSON holding the bpmn text and
		// an errors array.
		WebApp.Answer answer = user.send("POST", "/rest/diagrams/projects/0/bpmn", xml.getBytes(), "application/xml");
		assertEquals(200, answer.status, answer.body);
		JSONObject exported = new JSONObject(answer.body);
		assertEquals(0, exported.getJSONArray("errors").length(), answer.body);

		// The exported XML is passed as the $xml variable, so it needs no escaping inside the
		// query string.
		JSONObject deployment = gql(user, "mutation($xml: String!) { createDeployment(name: \"leave\", contentXml: $xml) { id } }",
				new JSONObject().put("xml", exported.getString("bpmn"))).getJSONObject("createDeployment");
		assertFalse(deployment.getString("id").isEmpty());
		// The key leave is the id of the Diagram and of its _WorkflowDiagram model, and no
		// variables are given.
		String instance = gql(user, "mutation { createProcessInstanceByKey(key: \"leave\") { instanceId } }")
				.getJSONObject("createProcessInstanceByKey").getString("instanceId");
		JSONObject task = tasks(user, instance).getJSONObject(0);
		// The task name comes from the t1 model's name, not from the XML.
		assertEquals("Approve", task.getString("name"));
		gql(user, "mutation { completeTask(id: \"" + task.getString("id") + "\") { instanceId } }");
		assertTrue(gql(user, "{ finishedProcessInstances(key: \"leave\") { id } }").toString().contains("\"" + instance + "\""));
	}

	@Test
	void workflowPublishedToTheGalleryWithItsFormSchemaAndModels() throws Exception {
		TWProject project = TWProjectDAO.createTWProject();
		// 42 is the project number used in the publish URL below.
		project.setProjectId(42);
		project.setTwId("p-workflow");
		TWProjectDAO.save(project);
		// The second argument is the diagram number; 8, 6 and 5 are the form, the process and the
		// workflow, referenced below by the gallery URL and by the workflow content.
		WebDiagram form = OutsideServicesTest.diagram(project, 8, "{\"modelSchemaId\":\"order-data\",\"DATAs\":[]}");
		WebDiagram process = OutsideServicesTest.diagram(project, 6, "<Diagram id=\"buy\"><FlowNode id=\"a\" type=\"_WorkflowStart\" name=\"buy-start\"/>"
				+ "<FlowNode id=\"b\" type=\"_WorkflowEnd\" name=\"buy-end\"/><Connection id=\"c\" type=\"_WorkflowFlow\" name=\"buy-flow\" from=\"a\" to=\"b\"/></Diagram>");
		// The workflow's content points at diagram 6, the process drawn above.
		WebDiagram workflow = OutsideServicesTest.diagram(project, 5, "{\"diagram\":{\"id\":6}}");
		model("buy", "_WorkflowDiagram", "Purchase", "{}");
		// The start event names the form by its gallery id, which is how the form and its schema
		// order-data reach the published content.
		model("buy-start", "_WorkflowStart", "Order", "{\"mainForm\":\"" + form.getGalleryId() + "\"}");
		model("buy-end", "_WorkflowEnd", "Bought", "{}");
		model("buy-flow", "_WorkflowFlow", "", "{}");
		model("order-data", "_ModelSchema", "Order data", "{\"props\":[]}");

		// Admin publishes workflow 5 of project 42; 204 means success with no body.
		assertEquals(204, admin.json("POST", "/rest/diagrams/gallery/42/5/workflow", "{\"author\":\"Ann\"}").status);
		Map<String, JSONObject> items = new HashMap<>();
		JSONArray gallery = new JSONObject(app.client().get("/stubs/gallery/").body).getJSONArray("items");
		// Items are keyed by galleryId; a later item with the same id replaces an earlier one.
		for (int i = 0; i < gallery.length(); i++) items.put(gallery.getJSONObject(i).getString("galleryId"), gallery.getJSONObject(i));
		// content is a JSON string inside the item and must be parsed again.
		JSONObject content = new JSONObject(items.get(workflow.getGalleryId()).getString("content"));
		assertEquals(process.getGalleryId(), content.getJSONObject("diagram").getString("uuid"));
		assertEquals(1, content.getJSONArray("forms").length());
		assertEquals(form.getGalleryId(), content.getJSONArray("forms").getJSONObject(0).getString("uuid"));
		assertEquals("Diagram 8", content.getJSONArray("forms").getJSONObject(0).getString("name"));
		assertEquals("[\"order-data\"]", content.getJSONArray("schemas").toString());
		assertEquals(4, content.getJSONArray("models").length());
		// The schema order-data is published as its own gallery item besides being listed in the
		// workflow.
		assertEquals("ModelSchema", items.get("order-data").getString("type"));
	}

	@Test
	void mainFormWithoutSchemaStillExports() throws Exception {
		TWProject project = TWProjectDAO.createTWProject();
		project.setProjectId(43);
		project.setTwId("p-note");
		TWProjectDAO.save(project);
		// This form content has no modelSchemaId, the case the export must still handle.
		WebDiagram form = OutsideServicesTest.diagram(project, 3, "{\"DATAs\":[]}");
		model("note", "_WorkflowDiagram", "Note", "{}");
		model("note-start", "_WorkflowStart", "Write", "{\"mainForm\":\"" + form.getGalleryId() + "\"}");
		// The user task's mainForm is true rather than a gallery id.
		model("note-task", "_WorkflowUserTask", "Read", "{\"assignedTo\":\"-101\",\"mainForm\":true}");
		model("note-end", "_WorkflowEnd", "Done", "{}");
		model("note-f1", "_WorkflowFlow", "", "{}");
		model("note-f2", "_WorkflowFlow", "", "{}");
		String xml = "<Diagram id=\"note\"><FlowNode id=\"a\" type=\"_WorkflowStart\" name=\"note-start\"/>"
				+ "<FlowNode id=\"b\" type=\"_WorkflowUserTask\" name=\"note-task\"/><FlowNode id=\"c\" type=\"_WorkflowEnd\" name=\"note-end\"/>"
				+ "<Connection id=\"x\" type=\"_WorkflowFlow\" name=\"note-f1\" from=\"a\" to=\"b\"/>"
				+ "<Connection id=\"y\" type=\"_WorkflowFlow\" name=\"note-f2\" from=\"b\" to=\"c\"/></Diagram>";
		WebApp.Answer answer = user.send("POST", "/rest/diagrams/projects/0/bpmn", xml.getBytes(), "application/xml");
		assertEquals(200, answer.status, answer.body);
		String bpmn = new JSONObject(answer.body).getString("bpmn");
		// Counts occurrences by splitting: with two formKey attributes the text splits into three
		// pieces, 3 - 1 = 2, one for the start event and one for the user task.
		assertEquals(2, bpmn.split("camunda:formKey").length - 1, bpmn);
	}

	/** A model of the content repository, as the workflow designer keeps it. */
	static void model(String id, String type, String name, String properties) {
		// Writes the model to the content repository under the app's base URL, with the properties
		// text parsed into a Gson object.
		new RepositoryModelWriter(app.base + "/content-repository/", 0).createModel(id, 0, type, name, new JsonParser().parse(properties).getAsJsonObject());
	}

	/** Deploys a two-step process as the modeller writes it, with no history time to live. */
	static void deploy(WebApp.Client client, String key, String candidates) throws Exception {
		// KEY appears once, as the process id, and CANDIDATES twice, once on each user task, so
		// both tasks get the same candidate rule; no history time to live is set.
		String bpmn = """
				<bpmn:definitions xmlns:bpmn="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:camunda="http://camunda.org/schema/1.0/bpmn" id="d" targetNamespace="http://example.org">
				  <bpmn:process id="KEY" isExecutable="true">
				    <bpmn:startEvent id="start"><bpmn:outgoing>f1</bpmn:outgoing></bpmn:startEvent>
				    <bpmn:sequenceFlow id="f1" sourceRef="start" targetRef="write"/>
				    <bpmn:userTask id="write" name="Write" CANDIDATES><bpmn:incoming>f1</bpmn:incoming><bpmn:outgoing>f2</bpmn:outgoing></bpmn:userTask>
				    <bpmn:sequenceFlow id="f2" sourceRef="write" targetRef="check"/>
				    <bpmn:userTask id="check" name="Check" CANDIDATES><bpmn:incoming>f2</bpmn:incoming><bpmn:outgoing>f3</bpmn:outgoing></bpmn:userTask>
				    <bpmn:sequenceFlow id="f3" sourceRef="check" targetRef="end"/>
				    <bpmn:endEvent id="end"><bpmn:incoming>f3</bpmn:incoming></bpmn:endEvent>
				  </bpmn:process>
				</bpmn:definitions>""".replace("KEY", key).replace("CANDIDATES", candidates);
		JSONObject deployment = gql(client, "mutation($xml: String!) { createDeployment(name: \"" + key + "\", contentXml: $xml) { id } }",
				new JSONObject().put("xml", bpmn)).getJSONObject("createDeployment");
		assertFalse(deployment.getString("id").isEmpty());
	}

	/**
	 * The value is always sent as a quoted string.
	 */
	static String startInstance(WebApp.Client client, String key, String variable, String value) throws Exception {
		return gql(client, "mutation { createProcessInstanceByKey(key: \"" + key + "\", variables: [{key: \"" + variable + "\", value: \"" + value + "\"}]) { instanceId } }")
				.getJSONObject("createProcessInstanceByKey").getString("instanceId");
	}

	/**
	 * Returns the instance's open tasks with id, name and instance id.
	 */
	static JSONArray tasks(WebApp.Client client, String instance) throws Exception {
		return gql(client, "{ processInstance(processInstanceId: \"" + instance + "\") { tasks { id name processInstanceId } } }")
				.getJSONObject("processInstance").getJSONArray("tasks");
	}

	static JSONObject gql(WebApp.Client client, String query) throws Exception {
		return gql(client, query, null);
	}

	/** The data of a request that must succeed. */
	static JSONObject gql(WebApp.Client client, String query, JSONObject variables) throws Exception {
		JSONObject answer = graphql(client, query, variables);
		assertFalse(answer.has("errors"), answer.toString());
		return answer.getJSONObject("data");
	}

	static JSONObject graphql(WebApp.Client client, String query, JSONObject variables) throws Exception {
		// org.json's put with a null value leaves the key out, so a call without variables sends
		// only the query.
		WebApp.Answer answer = client.json("POST", "/rest/workflow/graphql", new JSONObject().put("query", query).put("variables", variables).toString());
		// GraphQL errors also come back as 200, so callers inspect the body for them.
		assertEquals(200, answer.status, answer.body);
		return new JSONObject(answer.body);
	}

	/** The signed-in client with the workflow's bearer token. */
	static WebApp.Client bearer(WebApp.Client client) throws Exception {
		// The header is kept on the client, so each later request through it carries the token.
		String token = new JSONObject(client.get("/rest/diagrams/assets/upload/token").body).getString("token");
		client.headers.put("Authorization", "Bearer " + token);
		return client;
	}

	/** The engine's user id: the userInfoId that the token carries. */
	static String id(WebApp.Client client) {
		// substring(7) drops "Bearer "; JWT.decode only reads the token, without checking its
		// signature, and the userInfoId claim is read as an int.
		return String.valueOf(JWT.decode(client.headers.get("Authorization").substring(7)).getClaim("userInfoId").asInt());
	}
}
