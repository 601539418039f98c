package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.vp.vpserver.server.workflow.graphql.type.KeyValuePair;
import com.vp.vpserver.server.workflow.graphql.type.ValueTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.variable.VariableMap;
import org.camunda.bpm.engine.variable.value.ObjectValue;
import org.camunda.bpm.engine.variable.value.TypedValue;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The fields of a process instance beyond its own properties: its definition, its variables and
 * its open tasks.
 */
public class ProcessInstanceResolver implements GraphQLResolver<ProcessInstance> {

	/**
	 * The instance's id, served under a name of its own because the schema tools fail on getters
	 * ProcessInstance inherits from Execution.
	 */
	public String instanceId(ProcessInstance instance) {
		return instance.getId();
	}

	public ProcessDefinition processDefinition(ProcessInstance instance) {
		return ProcessDefinitionResolver.findDefinition(instance.getProcessDefinitionId());
	}

	/**
	 * The variables of the instance's scope, values as text; serialized objects are not
	 * deserialized but given in their serialized form.
	 */
	public List<KeyValuePair> variables(ProcessInstance instance) {
		VariableMap variables = ProcessEngineHelper.getProcessEngine().getRuntimeService()
				.getVariablesTyped(instance.getId(), false);
		return toKeyValuePairs(variables);
	}

	public List<Task> tasks(ProcessInstance instance) {
		return ProcessEngineHelper.getProcessEngine().getTaskService().createTaskQuery()
				.tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).initializeFormKeys()
				.processInstanceId(instance.getId()).list();
	}

	static List<KeyValuePair> toKeyValuePairs(VariableMap variables) {
		List<KeyValuePair> result = new ArrayList<KeyValuePair>(variables.size());
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			result.add(toKeyValuePair(entry.getKey(), variables.getValueTyped(entry.getKey())));
		}
		return result;
	}

	/**
	 * A null value gives a null text; dates are written as ISO-8601 instants. The value type is
	 * null for types ValueTypeEnum does not name.
	 */
	static KeyValuePair toKeyValuePair(String name, TypedValue typed) {
		if (typed == null) {
			return new KeyValuePair(name, null, null);
		}
		ValueTypeEnum type = typed.getType() == null ? null : ValueTypeEnum.from(typed.getType());
		Object value;
		if (typed instanceof ObjectValue && !((ObjectValue) typed).isDeserialized()) {
			value = ((ObjectValue) typed).getValueSerialized();
		} else {
			value = typed.getValue();
		}
		String text;
		if (value == null) {
			text = null;
		} else if (value instanceof Date) {
			text = ((Date) value).toInstant().toString();
		} else {
			text = String.valueOf(value);
		}
		return new KeyValuePair(name, text, type);
	}

	static String toText(Date date) {
		return date == null ? null : date.toInstant().toString();
	}
}
