package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.List;

import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The fields of a deployment beyond its own properties: its time as text and the process
 * definitions it deployed.
 */
public class DeploymentResolver implements GraphQLResolver<Deployment> {

	/** ISO-8601, e.g. "2024-05-01T08:30:00Z". */
	public String deploymentTime(Deployment deployment) {
		return ProcessInstanceResolver.toText(deployment.getDeploymentTime());
	}

	public List<ProcessDefinition> processDefinitions(Deployment deployment) {
		return ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).deploymentId(deployment.getId()).list();
	}

	/**
	 * Null for a null id or a deployment outside the current tenants.
	 */
	static Deployment findDeployment(String id) {
		if (id == null) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getRepositoryService().createDeploymentQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).deploymentId(id).singleResult();
	}
}
