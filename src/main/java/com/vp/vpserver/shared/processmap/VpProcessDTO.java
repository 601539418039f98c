package com.vp.vpserver.shared.processmap;

/**
 * A process of a project: its process id, name, the id of its process type and the TW id of its
 * project.
 */
public class VpProcessDTO {

	private String processId;
	private String processName;
	private String processTypeId;
	private String projectId;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessTypeId() {
		return processTypeId;
	}

	public void setProcessTypeId(String processTypeId) {
		this.processTypeId = processTypeId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
