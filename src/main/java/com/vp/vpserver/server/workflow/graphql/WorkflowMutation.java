/*
 * Resolves GraphQL mutations against the process engine. They start and delete process instances,
 * assign, claim, complete and send back tasks, deploy BPMN XML, and migrate running instances
 * between definition versions. Most user-facing operations read the numeric user id from the
 * engine's current authentication and compare it with loaded process or task info. They call
 * WorkflowPermissions only when the user is not the initiator or assignee, and a persistence
 * failure there is logged and rethrown as GraphQLException. Client variables arrive as lists of
 * key/value maps, and toVariableMap turns them into typed engine variables before an instance
 * starts or a task completes.
 */
package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.ws.rs.ForbiddenException;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.migration.MigrationPlan;
import org.camunda.bpm.engine.migration.MigrationPlanBuilder;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.runtime.ProcessInstanceModificationBuilder;
import org.camunda.bpm.engine.runtime.ProcessInstanceQuery;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.task.TaskQuery;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Activity;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.Gateway;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.orm.PersistentException;

import app.workflow.blueprint.ProcessEngineHelper;
import app.workflow.blueprint.WorkflowPermissions;

import core.log.Log2;

public class WorkflowMutation implements GraphQLMutationResolver {

	public ProcessInstance createProcessInstanceById(String id, ArrayList<LinkedHashMap> variables) {
		// permission check
		int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		Map<String, Object> variableMap = toVariableMap(variables);
		// The workflow is named by the reserved _workflowId variable, which is also stored in the
		// new instance; when it is absent, no initiate check runs at all.
		requireInitiatePermission(variableMap.get("_workflowId"), userid);
		// create instance
		return ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceById(id).setVariables(variableMap).execute();
	}

	public ProcessInstance createProcessInstanceByKey(String key, ArrayList<LinkedHashMap> variables) {
		// permission check
		int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		Map<String, Object> variableMap = toVariableMap(variables);
		// Same check as the start by id; the start then resolves the key only within the first
		// current tenant id, and an empty tenant array throws ArrayIndexOutOfBoundsException.
		requireInitiatePermission(variableMap.get("_workflowId"), userid);
		// create instance
		return ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceByKey(key)
				.processDefinitionTenantId(ProcessEngineHelper.getCurrentTenantIds()[0])
				.setVariables(variableMap).execute();
	}

	/**
	 * Returns null when no process info exists for the id; otherwise it returns the instance
	 * object loaded before deletion. The initiator skips the check, and any other user needs the
	 * workflow's delete permission.
	 */
	public ProcessInstance deleteProcessInstance(String id, String reason) {
		int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		ProcessInfo loadProcessInfo = WorkflowPermissions.loadProcessInfo(id);
		if (loadProcessInfo != null) {
			// permission check
			if (loadProcessInfo.getInitiator() != userid) {
				try {
					WorkflowPermissions.requireDeletePermission(loadProcessInfo.getWorkflowId(), userid);
				} catch (PersistentException e) {
					Log2.error(e);
					throw new GraphQLException(e);
				}
			}
			// delete process
			ProcessEngineHelper.getProcessEngine().getRuntimeService().deleteProcessInstance(id, reason);
		} else {
			return null;
		}
		return loadProcessInfo.getInstance();
	}

	/**
	 * The current assignee and the process initiator pass without a check. A task with no assignee
	 * matches nobody as assignee, so there only the initiator skips the change-assignee
	 * permission. The change is persisted through saveTask, and null is returned when no task info
	 * exists.
	 */
	public Task setAssignee(String id, String assignee) {
		Task loadTask = null;
		TaskInfo taskInfo = WorkflowPermissions.loadTaskInfo(id);
		if (taskInfo != null) {

			// permission check: neither the assignee nor the initiator
			int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
			if ((taskInfo.getAssignee() == null || taskInfo.getAssignee().intValue() != userid)
					&& taskInfo.getProcessInfo().getInitiator() != userid) {
				try {
					WorkflowPermissions.requireChangeAssigneePermission(taskInfo.getProcessInfo().getWorkflowId(), userid);
				} catch (PersistentException e) {
					Log2.error(e);
					throw new GraphQLException(e);
				}
			}

			// set assignee
			loadTask = taskInfo.getTask();
			loadTask.setAssignee(assignee);
			ProcessEngineHelper.getProcessEngine().getTaskService().saveTask(loadTask);
		} 

		return loadTask;
	}

	public Task claimTask(String id, String userId) {

		int currentUserId = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		List<String> currentUserGroupIds = ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getGroupIds();

		// permission check
		TaskService service = ProcessEngineHelper.getProcessEngine().getTaskService();
		// or() groups the candidate-user and candidate-group conditions while taskId and tenant
		// stay required, so a task the caller is no candidate for yields null and a
		// ForbiddenException.
		TaskQuery candidates = service.createTaskQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).taskId(id).or().taskCandidateUser(String.valueOf(currentUserId));
		// a user in no group is a candidate by name only
		if (!currentUserGroupIds.isEmpty()) {
			candidates.taskCandidateGroupIn(currentUserGroupIds);
		}
		Task taskExists = candidates.endOr().singleResult();
		if (taskExists == null) {
			throw new ForbiddenException("You have no permission to claim this task.");
		}
		// A null userId passes this check and goes to claim unchanged; any other value must equal
		// the caller's own id, e.g. caller 7 may pass "7" but not "8".
		if (userId != null && !userId.equals(String.valueOf(currentUserId))) {
			throw new ForbiddenException("You can only claim a task for yourself.");
		}

		// claim task
		service.claim(id, userId);

		// return newly assigned task
		Task loadTask = service.createTaskQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).initializeFormKeys().taskId(id).singleResult();
		// The task is re-read with initializeFormKeys so the returned object carries its form key
		// and its new assignee.
		return loadTask;
	}

	/**
	 * Returns the task's process instance as it stands after completion, or null when no task info
	 * exists. Anyone but the assignee needs the complete-task permission. If this task ended the
	 * instance, the runtime query finds nothing and null is returned.
	 */
	public ProcessInstance completeTask(String id, ArrayList<LinkedHashMap> variables) {
		TaskService service = ProcessEngineHelper.getProcessEngine().getTaskService();
		
		TaskInfo taskInfo = WorkflowPermissions.loadTaskInfo(id);
		if (taskInfo == null) {
			return null;
		}
		
		// permission check
		Integer assignee = taskInfo.getAssignee();
		int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		// assignee is an Integer, so the null test must come first; after it, != compares values
		// once the Integer is unboxed.
		if (assignee == null || assignee != userid) {
			try {
				WorkflowPermissions.requireCompleteTaskPermission(taskInfo.getProcessInfo().getWorkflowId(), userid);
			} catch (PersistentException e) {
				Log2.error(e);
				throw new GraphQLException(e);
			}
		}

		// A null variable list completes without variables, while an empty list completes with an
		// empty map.
		if (variables != null) {
			Map<String, Object> variablesArray = toVariableMap(variables);
			service.complete(id, variablesArray);
		}
		else {
			service.complete(id);
		}
		
		// fetch current process instance
		if (taskInfo.getProcessInfo() != null) {
			ProcessInstance processInstance = (ProcessInstance) ProcessEngineHelper.getProcessEngine().getRuntimeService()
					.createProcessInstanceQuery().processInstanceId((taskInfo.getProcessInfo().getInstance().getId())).singleResult();
			return processInstance;
		}

		return null;
	}

	/**
	 * Moves the instance back from this task to the nearest preceding non-gateway node, using the
	 * send-back permission for anyone but the assignee. Returns null when no task info exists. It
	 * also returns null when some node on the way back has other than exactly one predecessor, and
	 * then the modification is never executed, so nothing changes.
	 */
	public Task sendBackTask(String id) {
		
		TaskService taskService = ProcessEngineHelper.getProcessEngine().getTaskService();
		
		TaskInfo taskInfo = WorkflowPermissions.loadTaskInfo(id);
		if (taskInfo == null) {
			return null;
		}
		
		// permission check
		Integer assignee = taskInfo.getAssignee();
		int userid = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
		if (assignee == null || assignee != userid) {
			try {
				WorkflowPermissions.requireSendBackPermission(taskInfo.getProcessInfo().getWorkflowId(), userid);
			} catch (PersistentException e) {
				Log2.error(e);
				throw new GraphQLException(e);
			}
		}
		
		// do modification
		Task task = taskInfo.getTask();
		ProcessInstanceModificationBuilder processInstanceModificationBuilder = ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceModification(task.getProcessInstanceId());
		// Only the first of several cancellations collected on one builder; none takes effect
		// until execute.
		processInstanceModificationBuilder.cancelAllForActivity(task.getTaskDefinitionKey());
		
		// determine previous element, skipping gateways
		BpmnModelInstance modelInstance = ProcessEngineHelper.getProcessEngine().getRepositoryService().getBpmnModelInstance(task.getProcessDefinitionId());
		ModelElementInstance element = modelInstance.getModelElementById(task.getTaskDefinitionKey());
		
		String previousTaskElementName = null;

		if (element instanceof FlowNode) {
			FlowNode currentTaskElement = (FlowNode) element;
			// For A -> gateway G -> B with B current, the sole predecessor of B is G, so G's
			// successors are cancelled and the walk moves to G. Next, A's successors are cancelled
			// and A is started again. Cancelling all successors also stops parallel branches
			// leaving that node.
			while (true) {
				// search for previous element
				@SuppressWarnings("unchecked")
				List<FlowNode> previousNodes = currentTaskElement.getPreviousNodes().list();
				if (previousNodes.size() != 1) {
					return null;
				}
				FlowNode previousElement = previousNodes.get(0);
				for (FlowNode toCancel : previousElement.getSucceedingNodes().list()) {
					processInstanceModificationBuilder.cancelAllForActivity(toCancel.getId());
				}
				if (!(previousElement instanceof Gateway)) {
					previousTaskElementName = previousElement.getId();
					processInstanceModificationBuilder.startBeforeActivity(previousTaskElementName);
					break;
				}
				currentTaskElement = previousElement;
				continue;
			}
		}
		
		// If the task's element is not a FlowNode, only the current activity is cancelled and
		// previousTaskElementName stays null.
		processInstanceModificationBuilder.execute();
		
		// return new task
		Task newTask = taskService.createTaskQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(previousTaskElementName).singleResult();
		// The new task is found by instance and the restarted activity's id; singleResult throws
		// if more than one task matches.
		return newTask;
		
	}

	/**
	 * Deploys under the first current tenant id; the fixed resource name ends in .bpmn20.xml, so
	 * the engine parses the string as a BPMN model.
	 */
	public Deployment createDeployment(String name, String contentXml) {
		Deployment deployment = ProcessEngineHelper.getProcessEngine().getRepositoryService()
				.createDeployment().tenantId(ProcessEngineHelper.getCurrentTenantIds()[0]).name(name).addString("upload.bpmn20.xml", contentXml).deploy();
		return deployment;
	}

	/**
	 * The tenant-scoped lookup means an unknown id or one from another tenant returns null and
	 * deletes nothing; otherwise the object read before deletion is returned.
	 */
	public Deployment deleteDeployment(String id) {
		RepositoryService service = ProcessEngineHelper.getProcessEngine().getRepositoryService();
		Deployment deployment = service.createDeploymentQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).deploymentId(id).singleResult();
		if (deployment != null) {
			service.deleteDeployment(id);
		}
		return deployment;
	}



	/**
	 * Moves running instances from the second-newest to the newest version of a key. With versions
	 * 3, 2 and 1, instances of version 2 move to 3 and version 1 instances stay where they are.
	 * Fewer than two versions, or no instances on the older one, give an empty list.
	 */
	public List<ProcessInstance> migrateProcessInstances(String processDefinitionKey, boolean continueAtBeginningIfNotFound) {

		// find the currently (this) active version and the version directly before
		List<ProcessDefinition> list = ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery().processDefinitionKey(processDefinitionKey).orderByProcessDefinitionVersion().desc().list();
		if (list.size() < 2) {
			return new ArrayList<>(0);
		}
		ProcessDefinition to = list.get(0);
		ProcessDefinition from = list.get(1);

		// find all active process instances
		ProcessInstanceQuery query = ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery().processDefinitionId(from.getId());
		// The same query later selects the instances to migrate, so only instances of the older
		// version move.
		if (query.list().isEmpty()) {
			return new ArrayList<>(0);
		}

		// create migration plan
		MigrationPlanBuilder migrationPlanBuilder = ProcessEngineHelper.getProcessEngine().getRuntimeService().createMigrationPlan(from.getId(), to.getId());
		BpmnModelInstance fromModel = ProcessEngineHelper.getProcessEngine().getRepositoryService().getBpmnModelInstance(from.getId());
		final BpmnModelInstance toModel = ProcessEngineHelper.getProcessEngine().getRepositoryService().getBpmnModelInstance(to.getId());
		org.camunda.bpm.model.bpmn.instance.Task activePointer = null;

		// The continue-at-beginning target is the first Task after the new model's first start
		// event in collection order. With no start event or no such task it stays null, and
		// unmatched activities stay unmapped.
		Collection<StartEvent> startEvents = toModel.getModelElementsByType(StartEvent.class);
		if (!startEvents.isEmpty()) {
			activePointer = BpmnModelHelper.findNextElement(startEvents.iterator().next(), org.camunda.bpm.model.bpmn.instance.Task.class, null);
		}

		// An old activity maps to itself only when the new model has an element with that id and
		// the same element type; a userTask turned into a serviceTask under the same id is no
		// match.
		for (Activity f : fromModel.getModelElementsByType(Activity.class)) {
			ModelElementInstance inst = toModel.getModelElementById(f.getId());
			if (inst instanceof Activity && inst.getElementType().equals(f.getElementType())) {
				// there is a respective element in new version, thus map it
				migrationPlanBuilder.mapActivities(f.getId(), f.getId());
			} else if (continueAtBeginningIfNotFound) {
				// no respective element in new version, thus let it continue at the beginning
				if (activePointer != null) {
					migrationPlanBuilder.mapActivities(f.getId(), activePointer.getId());
				}
			} else {
				// no respective element in new version, thus search for the first succeeding task and map there
				final BpmnModelInstance tmp = toModel;
				// This search starts from the old activity in the old model and accepts only a
				// Task whose id also exists in the new model.
				org.camunda.bpm.model.bpmn.instance.Task next = BpmnModelHelper.findNextElement(f, org.camunda.bpm.model.bpmn.instance.Task.class, new Predicate<org.camunda.bpm.model.bpmn.instance.Task>() {
					@Override
					public boolean test(org.camunda.bpm.model.bpmn.instance.Task candidate) {
						// accept only tasks whose id exists in the new version's model
						return tmp.getModelElementById(candidate.getId()) != null;
					}
				});
				if (next != null) {
					migrationPlanBuilder.mapActivities(f.getId(), next.getId());
				}
			}
		}

		// execute migration plan
		MigrationPlan migrationPlan = migrationPlanBuilder.build();

		// The migration runs over the query built above, in this call.
		ProcessEngineHelper.getProcessEngine().getRuntimeService().newMigration(migrationPlan).processInstanceQuery(query).execute();

		// The list holds every instance now on the newest version, including ones started on it
		// before this call.
		return ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery().processDefinitionId(to.getId()).list();
	}


	/** A start that names its workflow, in any form, needs the initiate permission of it. */
	private void requireInitiatePermission(Object workflowIdObject, int userid) {
		if (workflowIdObject != null) {
			int workflowId;
			try {
				// Any value whose text parses as an int is accepted, e.g. Integer 12 or String
				// "12"; text such as "12a" is refused as forbidden rather than skipped.
				workflowId = Integer.parseInt(workflowIdObject.toString());
			} catch (NumberFormatException e) {
				throw new ForbiddenException("You have no permission to start this workflow.");
			}
			try {
				WorkflowPermissions.requireInitiatePermission(workflowId, userid);
			} catch (PersistentException e) {
				Log2.error(e);
				throw new GraphQLException(e);
			}
		}
	}

	/**
	 * Null input gives an empty map. Each entry needs a non-null key, and a later entry with the
	 * same key replaces an earlier one.
	 */
	private Map<String, Object> toVariableMap(ArrayList<LinkedHashMap> variables) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (variables != null) {
			for(LinkedHashMap var : variables){
				//handle input objects which have no valueType attribute
				if(var.get("valueType") == null){
					result.put(var.get("key").toString(), var.get("value"));
				}
				//create according variable depending on the correct valueType
				else{
					// For example, {key: "count", value: "5", valueType: "INT"} stores Integer 5,
					// and a value that does not parse throws NumberFormatException. BOOLEAN gives
					// true only for "true" in any case, false otherwise. STRING and unknown types
					// keep the raw value.
					String valueType = var.get("valueType").toString();
					if("STRING".equals(valueType))
						result.put(var.get("key").toString(), var.get("value"));
					else if("INT".equals(valueType))
						result.put(var.get("key").toString(), Integer.parseInt(var.get("value").toString()));
					else if("LONG".equals(valueType))
						result.put(var.get("key").toString(), Long.parseLong(var.get("value").toString()));
					else if("FLOAT".equals(valueType))
						result.put(var.get("key").toString(), Float.parseFloat(var.get("value").toString()));
					else if("DOUBLE".equals(valueType))
						result.put(var.get("key").toString(), Double.parseDouble(var.get("value").toString()));
					else if("BOOLEAN".equals(valueType))
						result.put(var.get("key").toString(), Boolean.parseBoolean(var.get("value").toString()));
					else
						result.put(var.get("key").toString(), var.get("value"));
				}
			}
		}
		return result;
	}
}
