package com.vp.vpserver.server.workflow.graphql;

import org.camunda.bpm.engine.runtime.ProcessInstance;

/**
 * A running process instance with the user who started it and the workflow it was started from,
 * as read from its _initiator and _workflowId variables (0 when absent).
 */
public class ProcessInfo {

	private ProcessInstance instance;
	private int initiator;
	private int workflowId;

	public ProcessInstance getInstance() {
		return instance;
	}

	public void setInstance(ProcessInstance instance) {
		this.instance = instance;
	}

	public int getInitiator() {
		return initiator;
	}

	public void setInitiator(int initiator) {
		this.initiator = initiator;
	}

	public int getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(int workflowId) {
		this.workflowId = workflowId;
	}
}
