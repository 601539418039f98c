/*
 * Resolves GraphQL read queries by building engine queries. Tasks, deployments, process
 * definitions and running and finished process instances are restricted to the current tenant ids,
 * while users and groups come from the identity service without a tenant filter. List resolvers
 * add each filter only for a non-null argument, so all-null arguments return everything visible in
 * those tenants. Single-item resolvers use singleResult, which returns null when nothing matches.
 */
package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import graphql.GraphQLException;

import java.util.List;

import org.camunda.bpm.engine.history.HistoricProcessInstance;
import org.camunda.bpm.engine.history.HistoricProcessInstanceQuery;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.GroupQuery;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.identity.UserQuery;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.DeploymentQuery;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.repository.ProcessDefinitionQuery;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.runtime.ProcessInstanceQuery;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.task.TaskQuery;
import org.orm.PersistentException;

import app.workflow.blueprint.ProcessEngineHelper;
import app.workflow.blueprint.WorkflowPermissions;

import core.log.Log2;

public class WorkflowQuery implements GraphQLQueryResolver {

	/**
	 * Only this resolver checks a permission, and it does so before querying; a persistence
	 * failure is logged and rethrown as GraphQLException. initializeFormKeys makes the returned
	 * task carry its form key.
	 */
	public Task task(String id) {
		try {
			WorkflowPermissions.requireOpenTaskPermission(id);
		} catch (PersistentException e) {
			Log2.error(e);
			throw new GraphQLException(e);
		}
		TaskQuery query = ProcessEngineHelper.getProcessEngine().getTaskService().createTaskQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).initializeFormKeys();
		query.taskId(id);
		return query.singleResult();
	}
	
	/**
	 * The assignee is matched as given; the list is not limited to the caller's own tasks.
	 */
	public List<Task> tasks(String assignee) {
		TaskQuery query = ProcessEngineHelper.getProcessEngine().getTaskService().createTaskQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).initializeFormKeys();
		if (assignee != null) {
			query.taskAssignee(assignee);
		}
		return query.list();
	}
	
	public User user(String id) {
		UserQuery query = ProcessEngineHelper.getProcessEngine().getIdentityService().createUserQuery();
		query.userId(id);
		return query.singleResult();
	}
	
	/**
	 * Filters are combined with AND, so passing firstName and firstNameLike together requires both
	 * to hold.
	 */
	public List<User> users(String firstName, String firstNameLike, String groupId) {
		UserQuery query = ProcessEngineHelper.getProcessEngine().getIdentityService().createUserQuery();
		if (firstName != null) {
			query.userFirstName(firstName);
		}
		if (firstNameLike != null) {
			query.userFirstNameLike(firstNameLike);
		}
		if (groupId != null) {
			query.memberOfGroup(groupId);
		}
		return query.list();
	}
	
	public Group group(String id) {
		GroupQuery query = ProcessEngineHelper.getProcessEngine().getIdentityService().createGroupQuery();
		query.groupId(id);
		return query.singleResult();
	}
	
	public List<Group> groups(String name, String nameLike) {
		GroupQuery query = ProcessEngineHelper.getProcessEngine().getIdentityService().createGroupQuery();
		if (name != null) {
			query.groupName(name);
		}
		if (nameLike != null) {
			query.groupNameLike(nameLike);
		}
		return query.list();
	}
	
	public Deployment deployment(String id) {
		DeploymentQuery query = ProcessEngineHelper.getProcessEngine().getRepositoryService().createDeploymentQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		query.deploymentId(id);
		return query.singleResult();
	}
	
	public List<Deployment> deployments(String name, String nameLike) {
		DeploymentQuery query = ProcessEngineHelper.getProcessEngine().getRepositoryService().createDeploymentQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		if (name != null) {
			query.deploymentName(name);
		}
		if (nameLike != null) {
			query.deploymentNameLike(nameLike);
		}
		return query.list();
	}
	
	/**
	 * latestVersion narrows the key to its highest deployed version within the tenant filter.
	 */
	public ProcessDefinition processDefinitionByKey(String key) {
		ProcessDefinitionQuery query = ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		query.processDefinitionKey(key);
		query.latestVersion();
		return query.singleResult();
	}
	
	public ProcessDefinition processDefinition(String id) {
		ProcessDefinitionQuery query = ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		query.processDefinitionId(id);
		return query.singleResult();
	}

	public List<ProcessDefinition> processDefinitions() {
		return ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).list();
	}
	
	public ProcessInstance processInstance(String processInstanceId) {
		ProcessInstanceQuery query = ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		query.processInstanceId(processInstanceId);
		return query.singleResult();
	}
	
	/**
	 * key matches the process definition key, while businesskey matches the instance's business
	 * key.
	 */
	public List<ProcessInstance> processInstances(String businesskey, String key) {
		ProcessInstanceQuery query = ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		if (businesskey != null) {
			query.processInstanceBusinessKey(businesskey);
		}
		if (key != null) {
			query.processDefinitionKey(key);
		}
		return query.list();
	}
	
	/**
	 * Takes the same filters as processInstances but reads history and keeps only instances that
	 * have ended.
	 */
	public List<HistoricProcessInstance> finishedProcessInstances(String businesskey, String key) {
		HistoricProcessInstanceQuery query = ProcessEngineHelper.getProcessEngine().getHistoryService().createHistoricProcessInstanceQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds());
		if (businesskey != null) {
			query.processInstanceBusinessKey(businesskey);
		}
		if (key != null) {
			query.processDefinitionKey(key);
		}
		query.finished();
		return query.list();
	}

}
