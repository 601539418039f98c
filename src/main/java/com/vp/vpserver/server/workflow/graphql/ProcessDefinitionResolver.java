package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;

import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The fields of a process definition beyond its own properties: its deployment and its start form.
 */
public class ProcessDefinitionResolver implements GraphQLResolver<ProcessDefinition> {

	// The properties ProcessDefinition inherits from ResourceDefinition are served under names of
	// their own, because the schema tools fail on getters declared on a super interface.

	public String definitionId(ProcessDefinition definition) {
		return definition.getId();
	}

	public String definitionKey(ProcessDefinition definition) {
		return definition.getKey();
	}

	public String definitionName(ProcessDefinition definition) {
		return definition.getName();
	}

	public int definitionVersion(ProcessDefinition definition) {
		return definition.getVersion();
	}

	public Deployment deployment(ProcessDefinition definition) {
		return DeploymentResolver.findDeployment(definition.getDeploymentId());
	}

	/**
	 * The form key of the start event, or null when it has none.
	 */
	public String startFormKey(ProcessDefinition definition) {
		if (!definition.hasStartFormKey()) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getFormService().getStartFormKey(definition.getId());
	}

	/**
	 * Null for a null id or a definition outside the current tenants.
	 */
	static ProcessDefinition findDefinition(String id) {
		if (id == null) {
			return null;
		}
		return ProcessEngineHelper.getProcessEngine().getRepositoryService().createProcessDefinitionQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).processDefinitionId(id).singleResult();
	}
}
