/*
 * Builds one Camunda process engine from the stored database settings and holds it in static
 * fields that every caller shares. init reads the settings and passes them to initEngine. For
 * embedded H2, initEngine first moves the workflow database to a WorkflowDB path beside the main
 * database. It then checks isDbConfigured, and only after that does it build the engine with a URL
 * from buildJdbcUrl and a driver from getDriverClass. Both getters return null until a build
 * succeeds. getCurrentTenantIds also needs an authentication set on the engine's identity service.
 */
package app.workflow.blueprint;

import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.orm.cfg.JDBCConnectionSetting;
import org.orm.cfg.JDBCSettings;

import app.identity.OrmIdentityPlugin;
import app.project.DatabaseSetup;
import app.project.InstanceConfig;

public class ProcessEngineHelper {
	
	/**
	 * Set only by initEngine and never cleared here. Once it is non-null, later initEngine calls
	 * return at once.
	 */
	private static ProcessEngine processEngine;
	/**
	 * Assigned just before the engine is built. If buildProcessEngine throws, this stays set while
	 * processEngine stays null.
	 */
	private static StandaloneProcessEngineConfiguration engineConfiguration;
	
	/**
	 * Returns the workflow database URL. It is either the stored full URL or a URL assembled from
	 * host, port and name by type code: 1 Oracle, 2 MySQL, 3 SQL Server through jTDS, 4
	 * PostgreSQL, 5 H2. Any other code in field form leaves the result null.
	 */
	public static String buildJdbcUrl(AdDatabaseSettingDTO d) {
		String result = null;
		// A full URL is taken as given, and only MySQL gets a parameter added to it.
		if (d.getIsDbConnectionUrl()) {
			result = d.getWorkflowDbConnectionUrl();
			// for mysql, append nullDatabaseMeansCurrent=true
			if (d.getDbType() == 2) {
			    if (result.indexOf('?') > 0)
	                result += "&";
	            else
	                result += "?";
	            result += "nullDatabaseMeansCurrent=true";
			}
		} else {
			// Each branch drops an empty or null port completely, so no stray colon appears. It
			// also turns a null host or name into an empty string through toNotNullString.
			switch (d.getDbType()) {
				//oracle
				case 1 : 
					// Oracle thin form, with a colon before the database name. Host db1, port 1521
					// and name WF give jdbc:oracle:thin:@db1:1521:WF. With no port the result is
					// jdbc:oracle:thin:@db1:WF.
					result = "jdbc:oracle:thin:@" + toNotNullString(d.getDbHost()) + ((d.getDbPort() == null || d.getDbPort().length() == 0)? "" : ":" + d.getDbPort()) + ":" + toNotNullString(d.getWorkflowDbName()); 
					break;
				//mysql
				case 2:  
					result = "jdbc:mysql://" + toNotNullString(d.getDbHost()) + ((d.getDbPort() == null || d.getDbPort().length() == 0)? "" : ":" + d.getDbPort()) + "/" + toNotNullString(d.getWorkflowDbName()) + "?nullDatabaseMeansCurrent=true"; 
					break;
				//mssql
				case 3 : 
					result = "jdbc:jtds:sqlserver://" + toNotNullString(d.getDbHost()) + ((d.getDbPort() == null || d.getDbPort().length() == 0)? "" : ":" + d.getDbPort()) + "/" + toNotNullString(d.getWorkflowDbName());	
					break;
				//postgresql
				case 4 : 
					// Same host, port and name layout as the SQL Server branch, under the
					// postgresql scheme.
					result = "jdbc:postgresql://" + toNotNullString(d.getDbHost()) + ((d.getDbPort() == null || d.getDbPort().length() == 0)? "" : ":" + d.getDbPort()) + "/" + toNotNullString(d.getWorkflowDbName());	
					break;
				//embedded h2
				case 5 :
					// H2 ignores host and port and uses the name as a file path. initEngine has
					// already pointed that path at WorkflowDB, giving for example
					// jdbc:h2:/data/WorkflowDB.
					result = "jdbc:h2:" + toNotNullString(d.getWorkflowDbName());
					break;
			}
		}
		return result;
	}
	
	public static boolean isDbConfigured(AdDatabaseSettingDTO d) {
		//embedded h2 is default configured
		if (d.getDbType() == 5)
			return true;
		if (d.getIsDbConnectionUrl()) {
			// Any other text passes, even one that is not a valid URL, so a failure from a bad URL
			// only shows up when the engine is built.
			if (d.getWorkflowDbConnectionUrl() == null || (d.getWorkflowDbConnectionUrl().trim().length() == 0 || "jdbc://".equals(d.getWorkflowDbConnectionUrl())))
				return false;
		} else {
			// A name made only of spaces counts as missing, because it is trimmed before the
			// length test.
			if (d.getWorkflowDbName() == null || d.getWorkflowDbName().trim().length() == 0) 
				return false;
		}
		return true;
	}

	/**
	 * Without this, string concatenation would write the word null into the URL for a missing host
	 * or name.
	 */
	private static String toNotNullString(String s) {
		return s == null ? "" : s;
	}
	
	/**
	 * Calling it again does nothing once an engine exists, because initEngine tests the static
	 * field first.
	 */
	public static void init() {
		initEngine(DatabaseSetup.getSettings());
	}

	/**
	 * Builds the shared engine once from d. It returns without building when an engine already
	 * exists or when d is not configured, and in that case getProcessEngine keeps returning null.
	 * For H2 it writes the new workflow URL or name back into d, so the caller's settings object
	 * is changed.
	 */
	public static void initEngine(AdDatabaseSettingDTO d) {
		if (processEngine == null) {
			// For embedded H2 the workflow location comes from the main database settings, not
			// from the workflow ones.
			if (d.getDbType() == 5) {
				if (d.getIsDbConnectionUrl()) {
					String url = d.getDbConnectionUrl();
					// Takes the text after the last colon as the main database path and cuts any
					// options from the first ';'. For example, jdbc:h2:/data/main;AUTO_SERVER=TRUE
					// gives /data/main, and the workflow URL becomes jdbc:h2:/data/WorkflowDB.
					String dbDir = url.substring(url.lastIndexOf(':') + 1);
					if (dbDir.indexOf(';') > 0)
						dbDir = dbDir.substring(0, dbDir.indexOf(';'));
					// The parent directory of the main database holds WorkflowDB. A bare name with
					// no directory has a null parent, and then WorkflowDB is resolved against the
					// working directory.
					dbDir = new File(new File(dbDir).getParentFile(), "WorkflowDB").getAbsolutePath();
					// Only the workflow URL is overwritten; the main connection URL in d is left
					// as it was.
					d.setWorkflowDbConnectionUrl("jdbc:h2:" + dbDir);
				} else {
					// Field form: the main database name is taken as a file path. WorkflowDB
					// beside it becomes the workflow name, which buildJdbcUrl turns into jdbc:h2:
					// followed by that path.
					String dbDir = new File(new File(d.getDbName()).getParentFile(), "WorkflowDB").getAbsolutePath();
					d.setWorkflowDbName(dbDir);
				}
			}
			// Runs after the H2 rewrite. For other types a missing URL or name makes the method
			// return silently and leaves the engine unbuilt.
			if (!isDbConfigured(d))
				return;
			final boolean ENABLE_METRICS = false;

			final StandaloneProcessEngineConfiguration cfg = new StandaloneProcessEngineConfiguration();
			//disable metrics
			cfg.setMetricsEnabled(ENABLE_METRICS);
			// Uses the same type code that chose the URL scheme in buildJdbcUrl, so the driver and
			// the URL refer to the same database kind.
			cfg.setJdbcDriver(getDriverClass(d.getDbType()));
			cfg.setJdbcUsername(d.getDbUser());
			cfg.setJdbcPassword(d.getDbPassword());
			cfg.setJdbcUrl(ProcessEngineHelper.buildJdbcUrl(d));
			// With the value 'true' the engine creates or updates its own tables in the workflow
			// database when it starts.
			cfg.setDatabaseSchemaUpdate("true");
			// The BPMN of the converters and of users carries no history time to live; no history
			// cleanup runs, so the engine does not ask for one.
			cfg.setEnforceHistoryTimeToLive(false);
			//register the custom process engine plugin
			cfg.getProcessEnginePlugins().add(new OrmIdentityPlugin());
			// Stored before the build. If the build throws, processEngine stays null and the next
			// initEngine call builds a new configuration.
			engineConfiguration = cfg;

			// Only this assignment turns later initEngine calls into no-ops.
			processEngine = cfg.buildProcessEngine();
		}
	}
	
	// demo run of a start-to-end process; not called
	private static void runStartToEndDemo() {
		if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
			InstanceConfig.setCurrentOrganizationId(56);
		} else {
		    InstanceConfig.setCurrentOrganizationId(1);
		}
		String tenantId = String.valueOf(InstanceConfig.getCurrentOrganizationId());

		ProcessEngine pe = getProcessEngine();
		pe.getRepositoryService().createDeployment()
		.name("startToEnd")
		.addString("startToEnd.bpmn20.xml",
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
		"<bpmn:definitions xmlns:bpmn=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:di=\"http://www.omg.org/spec/DD/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\" xmlns:camunda=\"http://camunda.org/schema/1.0/bpmn\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"Definitions_1kb2y5e\" targetNamespace=\"http://bpmn.io/schema/bpmn\" exporter=\"Camunda Modeler\" exporterVersion=\"3.0.1\">\n" + 
		"  <bpmn:process id=\"reactExample\" name=\"React Example\" isExecutable=\"true\">\n" + 
		"    <bpmn:startEvent id=\"StartEvent_1\" name=\"Invoice Received\" camunda:formKey=\"embedded:app:start-form.html\">\n" + 
		"      <bpmn:outgoing>SequenceFlow_0793fyd</bpmn:outgoing>\n" + 
		"    </bpmn:startEvent>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_0793fyd\" sourceRef=\"StartEvent_1\" targetRef=\"Task_1a9adlo\" />\n" + 
		"    <bpmn:userTask id=\"Task_1a9adlo\" name=\"Approve Invoice\" camunda:formKey=\"embedded:app:task-form.html\">\n" + 
		"      <bpmn:incoming>SequenceFlow_0793fyd</bpmn:incoming>\n" + 
		"      <bpmn:outgoing>SequenceFlow_1in2gpn</bpmn:outgoing>\n" + 
		"    </bpmn:userTask>\n" + 
		"    <bpmn:endEvent id=\"EndEvent_0fmx4bw\" name=\"Invoice not processed\">\n" + 
		"      <bpmn:incoming>SequenceFlow_1rbjb9a</bpmn:incoming>\n" + 
		"    </bpmn:endEvent>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_1in2gpn\" sourceRef=\"Task_1a9adlo\" targetRef=\"ExclusiveGateway_0kzw7nc\" />\n" + 
		"    <bpmn:exclusiveGateway id=\"ExclusiveGateway_0kzw7nc\" name=\"Invoice Approved?\">\n" + 
		"      <bpmn:incoming>SequenceFlow_1in2gpn</bpmn:incoming>\n" + 
		"      <bpmn:outgoing>SequenceFlow_1qyrk3u</bpmn:outgoing>\n" + 
		"      <bpmn:outgoing>SequenceFlow_0fiou82</bpmn:outgoing>\n" + 
		"    </bpmn:exclusiveGateway>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_1qyrk3u\" name=\"no\" sourceRef=\"ExclusiveGateway_0kzw7nc\" targetRef=\"Task_01363n3\">\n" + 
		"      <bpmn:conditionExpression xsi:type=\"bpmn:tFormalExpression\">${not approved}</bpmn:conditionExpression>\n" + 
		"    </bpmn:sequenceFlow>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_0fiou82\" name=\"yes\" sourceRef=\"ExclusiveGateway_0kzw7nc\" targetRef=\"Task_1otws6s\">\n" + 
		"      <bpmn:conditionExpression xsi:type=\"bpmn:tFormalExpression\">${approved}</bpmn:conditionExpression>\n" + 
		"    </bpmn:sequenceFlow>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_0vwkeuz\" sourceRef=\"Task_1otws6s\" targetRef=\"Task_1fbt88z\" />\n" + 
		"    <bpmn:endEvent id=\"EndEvent_0zc07k5\" name=\"Invoice Processed\">\n" + 
		"      <bpmn:incoming>SequenceFlow_04m4uis</bpmn:incoming>\n" + 
		"    </bpmn:endEvent>\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_04m4uis\" sourceRef=\"Task_1fbt88z\" targetRef=\"EndEvent_0zc07k5\" />\n" + 
		"    <bpmn:sequenceFlow id=\"SequenceFlow_1rbjb9a\" sourceRef=\"Task_01363n3\" targetRef=\"EndEvent_0fmx4bw\" />\n" + 
		"    <bpmn:task id=\"Task_01363n3\" name=\"Send Rejection Notice\">\n" + 
		"      <bpmn:incoming>SequenceFlow_1qyrk3u</bpmn:incoming>\n" + 
		"      <bpmn:outgoing>SequenceFlow_1rbjb9a</bpmn:outgoing>\n" + 
		"    </bpmn:task>\n" + 
		"    <bpmn:task id=\"Task_1otws6s\" name=\"Prepare Bank Statement\">\n" + 
		"      <bpmn:incoming>SequenceFlow_0fiou82</bpmn:incoming>\n" + 
		"      <bpmn:outgoing>SequenceFlow_0vwkeuz</bpmn:outgoing>\n" + 
		"    </bpmn:task>\n" + 
		"    <bpmn:task id=\"Task_1fbt88z\" name=\"Archive Invoice\">\n" + 
		"      <bpmn:incoming>SequenceFlow_0vwkeuz</bpmn:incoming>\n" + 
		"      <bpmn:outgoing>SequenceFlow_04m4uis</bpmn:outgoing>\n" + 
		"    </bpmn:task>\n" + 
		"  </bpmn:process>\n" + 
		"  <bpmndi:BPMNDiagram id=\"BPMNDiagram_1\">\n" + 
		"    <bpmndi:BPMNPlane id=\"BPMNPlane_1\" bpmnElement=\"reactExample\">\n" + 
		"      <bpmndi:BPMNShape id=\"_BPMNShape_StartEvent_2\" bpmnElement=\"StartEvent_1\">\n" + 
		"        <dc:Bounds x=\"180\" y=\"216\" width=\"36\" height=\"36\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"156\" y=\"259\" width=\"85\" height=\"14\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_0793fyd_di\" bpmnElement=\"SequenceFlow_0793fyd\">\n" + 
		"        <di:waypoint x=\"216\" y=\"234\" />\n" + 
		"        <di:waypoint x=\"286\" y=\"234\" />\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNShape id=\"UserTask_0xo6ffb_di\" bpmnElement=\"Task_1a9adlo\">\n" + 
		"        <dc:Bounds x=\"286\" y=\"194\" width=\"100\" height=\"80\" />\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNShape id=\"EndEvent_0fmx4bw_di\" bpmnElement=\"EndEvent_0fmx4bw\">\n" + 
		"        <dc:Bounds x=\"885\" y=\"83\" width=\"36\" height=\"36\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"876\" y=\"126\" width=\"55\" height=\"27\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_1in2gpn_di\" bpmnElement=\"SequenceFlow_1in2gpn\">\n" + 
		"        <di:waypoint x=\"386\" y=\"234\" />\n" + 
		"        <di:waypoint x=\"452\" y=\"234\" />\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNShape id=\"ExclusiveGateway_0kzw7nc_di\" bpmnElement=\"ExclusiveGateway_0kzw7nc\" isMarkerVisible=\"true\">\n" + 
		"        <dc:Bounds x=\"452\" y=\"209\" width=\"50\" height=\"50\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"500\" y=\"236\" width=\"54\" height=\"27\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_1qyrk3u_di\" bpmnElement=\"SequenceFlow_1qyrk3u\">\n" + 
		"        <di:waypoint x=\"477\" y=\"209\" />\n" + 
		"        <di:waypoint x=\"477\" y=\"101\" />\n" + 
		"        <di:waypoint x=\"570\" y=\"101\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"486\" y=\"130\" width=\"13\" height=\"14\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_0fiou82_di\" bpmnElement=\"SequenceFlow_0fiou82\">\n" + 
		"        <di:waypoint x=\"477\" y=\"259\" />\n" + 
		"        <di:waypoint x=\"477\" y=\"330\" />\n" + 
		"        <di:waypoint x=\"570\" y=\"330\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"483\" y=\"292\" width=\"18\" height=\"14\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_0vwkeuz_di\" bpmnElement=\"SequenceFlow_0vwkeuz\">\n" + 
		"        <di:waypoint x=\"670\" y=\"330\" />\n" + 
		"        <di:waypoint x=\"735\" y=\"330\" />\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNShape id=\"EndEvent_0zc07k5_di\" bpmnElement=\"EndEvent_0zc07k5\">\n" + 
		"        <dc:Bounds x=\"885\" y=\"312\" width=\"36\" height=\"36\" />\n" + 
		"        <bpmndi:BPMNLabel>\n" + 
		"          <dc:Bounds x=\"877\" y=\"355\" width=\"52\" height=\"27\" />\n" + 
		"        </bpmndi:BPMNLabel>\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_04m4uis_di\" bpmnElement=\"SequenceFlow_04m4uis\">\n" + 
		"        <di:waypoint x=\"835\" y=\"330\" />\n" + 
		"        <di:waypoint x=\"885\" y=\"330\" />\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNEdge id=\"SequenceFlow_1rbjb9a_di\" bpmnElement=\"SequenceFlow_1rbjb9a\">\n" + 
		"        <di:waypoint x=\"670\" y=\"101\" />\n" + 
		"        <di:waypoint x=\"885\" y=\"101\" />\n" + 
		"      </bpmndi:BPMNEdge>\n" + 
		"      <bpmndi:BPMNShape id=\"Task_1tj87ea_di\" bpmnElement=\"Task_01363n3\">\n" + 
		"        <dc:Bounds x=\"570\" y=\"61\" width=\"100\" height=\"80\" />\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNShape id=\"Task_1ak8ewz_di\" bpmnElement=\"Task_1otws6s\">\n" + 
		"        <dc:Bounds x=\"570\" y=\"290\" width=\"100\" height=\"80\" />\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"      <bpmndi:BPMNShape id=\"Task_1emjq8j_di\" bpmnElement=\"Task_1fbt88z\">\n" + 
		"        <dc:Bounds x=\"735\" y=\"290\" width=\"100\" height=\"80\" />\n" + 
		"      </bpmndi:BPMNShape>\n" + 
		"    </bpmndi:BPMNPlane>\n" + 
		"  </bpmndi:BPMNDiagram>\n" + 
		"</bpmn:definitions>").tenantId(tenantId).deploy();

		ProcessDefinition pd = pe.getRepositoryService().createProcessDefinitionQuery()
		.singleResult();

		ProcessInstance pi = pe.getRuntimeService().startProcessInstanceById(pd.getId());

		pe.getRuntimeService().setVariable(pi.getId(),"p1v1", 3.14d);

		TaskService ts = pe.getTaskService();

		pe.getRuntimeService().setVariable(pi.getId(), "approved", true);

		List<Task> tasks = ts.createTaskQuery().list();

		while (!tasks.isEmpty()) {
			for (Task task: tasks) {
				System.out.println("Complete task " + task.getName());
				ts.complete(task.getId());
			}
			tasks = ts.createTaskQuery().list();
		}

		Task task1 = ts.newTask("task1");
		task1.setName("Task 1");
		task1.setTenantId(tenantId);
		ts.saveTask(task1);

		ts.setVariable(task1.getId(), "v1", "a123");
		
		ts.addCandidateGroup("task1", "by9kUnaFYEQABAAW");

		Task task1a = ts.newTask("task1a");
		task1a.setName("Task 1a");
		task1a.setTenantId(tenantId);
		ts.saveTask(task1a);
		
		ts.addCandidateGroup("task1a", "by9kUnaFYEQABAAx");

		Task task2 = ts.newTask("task2");
		task2.setName("Task 2");
		task2.setTenantId(tenantId);
		task2.setAssignee("2002");
		ts.saveTask(task2);

		Task task3 = ts.newTask("task3");
		task3.setName("Task 3");
		task3.setTenantId("tenant2");
		task3.setAssignee("john");
		ts.saveTask(task3);

		IdentityService idms = pe.getIdentityService();
		try {
			idms.setAuthentication("mary", Arrays.asList("accounting"), Arrays.asList(tenantId));
			List<User> candidates = pe.getIdentityService()
					.createUserQuery()
					.memberOfGroup("by9kUnaFYEQABAAW")
					.list();
			for (User u: candidates) {
				System.out.println(u.getEmail());
			}

			List<Group> groups = pe.getIdentityService()
					.createGroupQuery()
					.groupMember("1001").list();
			for (Group g: groups) {
				System.out.println("1001 belongs to group: " + g.getName());
			}

			System.out.println("Candidate tasks:");
			List<Task> tasks2a = pe.getTaskService()
					.createTaskQuery()
					.taskCandidateUser("2002")
					.list();
			for (Task t: tasks2a) {
				System.out.println(t.getName() + ", " + t.getTenantId());
			}

			System.out.println("Assigned tasks:");
			List<Task> tasks2b = pe.getTaskService()
					.createTaskQuery()
					.taskAssignee("2002")
					.list();
			for (Task t: tasks2b) {
				System.out.println(t.getName() + ", " + t.getTenantId());
			}

		} finally {
			idms.clearAuthentication();
		}

	}
	
	/**
	 * Returns the ORM library's default driver class for a type code. Codes 1 to 4 each have their
	 * own entry, and every other code, 5 included, falls to H2's defaults.
	 */
	private static String getDriverClass(int dbType) {
		JDBCSettings s = new JDBCSettings();
		JDBCConnectionSetting dt; 
		switch (dbType) {
			case 1 : 
				dt = s.getDefaultJDBCConnectionSetting(JDBCSettings.ORACLE);
				break;
			case 2:  
				dt = s.getDefaultJDBCConnectionSetting(JDBCSettings.MYSQL);
				break;
			case 3 : 
				dt = s.getDefaultJDBCConnectionSetting(JDBCSettings.MSSQL);	
				break;
			case 4 : 
				dt = s.getDefaultJDBCConnectionSetting(JDBCSettings.POSTGRESQL);
				break;
			default:
				dt = s.getDefaultJDBCConnectionSetting(JDBCSettings.H2);
				break;
		}
		return dt.getDriverClass();
	}	

	/**
	 * Null until initEngine has built an engine, for example while the workflow database is not
	 * configured.
	 */
	public static ProcessEngine getProcessEngine() {
		return processEngine;
	}
	
	/**
	 * Null until initEngine gets past the configuration check.
	 */
	public static StandaloneProcessEngineConfiguration getEngineConfiguration() {
		return engineConfiguration;
	}
	
	/**
	 * Reads the tenant ids of the authentication currently set on the engine's identity service.
	 * It needs a built engine and a prior setAuthentication call, because without an
	 * authentication getCurrentAuthentication yields null and this call throws.
	 */
	public static String[] getCurrentTenantIds() {
		List<String> ids = getProcessEngine().getIdentityService().getCurrentAuthentication().getTenantIds();
		// Copies the ids into a new array sized to the list, so an empty tenant list gives an
		// empty array.
		return ids.toArray(new String[ids.size()]);
	}
}
