package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.vp.vpserver.server.workflow.graphql.type.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.history.HistoricProcessInstance;
import org.camunda.bpm.engine.history.HistoricVariableInstance;
import org.camunda.bpm.engine.repository.ProcessDefinition;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The fields of a finished (or running) process instance from history beyond its own properties:
 * its definition, its times as text and its last variable values.
 */
public class HistoricProcessInstanceResolver implements GraphQLResolver<HistoricProcessInstance> {

	public ProcessDefinition processDefinition(HistoricProcessInstance instance) {
		return ProcessDefinitionResolver.findDefinition(instance.getProcessDefinitionId());
	}

	public String startTime(HistoricProcessInstance instance) {
		return ProcessInstanceResolver.toText(instance.getStartTime());
	}

	public String endTime(HistoricProcessInstance instance) {
		return ProcessInstanceResolver.toText(instance.getEndTime());
	}

	/**
	 * The variables the instance had when it ended, values as text; serialized objects are given
	 * in their serialized form.
	 */
	public List<KeyValuePair> variables(HistoricProcessInstance instance) {
		List<HistoricVariableInstance> variables = ProcessEngineHelper.getProcessEngine().getHistoryService()
				.createHistoricVariableInstanceQuery().tenantIdIn(ProcessEngineHelper.getCurrentTenantIds())
				.processInstanceId(instance.getId()).disableCustomObjectDeserialization().list();
		List<KeyValuePair> result = new ArrayList<KeyValuePair>(variables.size());
		for (HistoricVariableInstance variable : variables) {
			result.add(ProcessInstanceResolver.toKeyValuePair(variable.getName(), variable.getTypedValue()));
		}
		return result;
	}
}
