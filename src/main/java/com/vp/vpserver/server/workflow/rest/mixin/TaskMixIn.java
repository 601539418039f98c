package com.vp.vpserver.server.workflow.rest.mixin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.camunda.bpm.engine.form.CamundaFormRef;
import org.camunda.bpm.engine.task.DelegationState;

/**
 * Jackson mix-in for Camunda tasks: a task is written as the properties of the Task interface
 * only. The engine's task entity has more getters (its execution, process instance, variables,
 * identity links, persistent state) that load engine data and fail outside a command context, so
 * nothing is detected on its own.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public abstract class TaskMixIn {

	@JsonProperty
	public abstract String getId();

	@JsonProperty
	public abstract String getName();

	@JsonProperty
	public abstract String getDescription();

	@JsonProperty
	public abstract int getPriority();

	@JsonProperty
	public abstract String getOwner();

	@JsonProperty
	public abstract String getAssignee();

	@JsonProperty
	public abstract DelegationState getDelegationState();

	@JsonProperty
	public abstract String getProcessInstanceId();

	@JsonProperty
	public abstract String getExecutionId();

	@JsonProperty
	public abstract String getProcessDefinitionId();

	@JsonProperty
	public abstract String getCaseInstanceId();

	@JsonProperty
	public abstract String getCaseExecutionId();

	@JsonProperty
	public abstract String getCaseDefinitionId();

	@JsonProperty
	public abstract Date getCreateTime();

	@JsonProperty
	public abstract Date getLastUpdated();

	@JsonProperty
	public abstract String getTaskDefinitionKey();

	@JsonProperty
	public abstract Date getDueDate();

	@JsonProperty
	public abstract Date getFollowUpDate();

	@JsonProperty
	public abstract String getParentTaskId();

	@JsonProperty
	public abstract boolean isSuspended();

	/** Readable because the task query initializes the form keys. */
	@JsonProperty
	public abstract String getFormKey();

	@JsonProperty
	public abstract CamundaFormRef getCamundaFormRef();

	@JsonProperty
	public abstract String getTenantId();
}
