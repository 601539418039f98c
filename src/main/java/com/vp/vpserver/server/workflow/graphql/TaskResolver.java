package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.vp.vpserver.server.workflow.graphql.type.KeyValuePair;

import java.util.List;

import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.Execution;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The fields of a task beyond its own properties: its process, execution, form key, variables
 * and times as text.
 */
public class TaskResolver implements GraphQLResolver<Task> {

	public ProcessInstance processInstance(Task task) {
		if (task.getProcessInstanceId() == null) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).processInstanceId(task.getProcessInstanceId())
				.singleResult();
	}

	public ProcessDefinition processDefinition(Task task) {
		return ProcessDefinitionResolver.findDefinition(task.getProcessDefinitionId());
	}

	public Execution execution(Task task) {
		if (task.getExecutionId() == null) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getRuntimeService().createExecutionQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).executionId(task.getExecutionId()).singleResult();
	}

	/**
	 * Read from the task's definition, so it is given whether or not the task was loaded with
	 * its form key. Null for a task outside a process.
	 */
	public String formKey(Task task) {
		if (task.getProcessDefinitionId() == null || task.getTaskDefinitionKey() == null) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getFormService()
				.getTaskFormKey(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
	}

	/**
	 * The variables visible from the task: its own and those of its process scopes.
	 */
	public List<KeyValuePair> variables(Task task) {
		return ProcessInstanceResolver.toKeyValuePairs(
				ProcessEngineHelper.getProcessEngine().getTaskService().getVariablesTyped(task.getId(), false));
	}

	public String createTime(Task task) {
		return ProcessInstanceResolver.toText(task.getCreateTime());
	}

	public String dueDate(Task task) {
		return ProcessInstanceResolver.toText(task.getDueDate());
	}

	public String followUpDate(Task task) {
		return ProcessInstanceResolver.toText(task.getFollowUpDate());
	}
}
