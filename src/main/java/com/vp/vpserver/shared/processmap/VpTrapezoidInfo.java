package com.vp.vpserver.shared.processmap;

/**
 * A list model trapezoid of a process type definition, as the process canvas uses it: the list
 * model type and what it lists by (and the tagged value name for that), the ids of its process
 * step, detail step, work item and working and new revisions, the ids of the processes it belongs
 * to, and the names of the properties that hold the project id and the process id.
 */
public class VpTrapezoidInfo {

	private String listModelType;
	private String listModelByTaggedValueName;
	private String listModelBy;
	private String processStepId;
	private String detailStepId;
	private String workItemId;
	private String workingRevisionId;
	private String newRevisionId;
	private String[] processIds;
	private String processProjectIdPropName;
	private String processProcessIdPropName;

	public String getListModelType() {
		return listModelType;
	}

	public void setListModelType(String listModelType) {
		this.listModelType = listModelType;
	}

	public String getListModelByTaggedValueName() {
		return listModelByTaggedValueName;
	}

	public void setListModelByTaggedValueName(String listModelByTaggedValueName) {
		this.listModelByTaggedValueName = listModelByTaggedValueName;
	}

	public String getListModelBy() {
		return listModelBy;
	}

	public void setListModelBy(String listModelBy) {
		this.listModelBy = listModelBy;
	}

	public String getProcessStepId() {
		return processStepId;
	}

	public void setProcessStepId(String processStepId) {
		this.processStepId = processStepId;
	}

	public String getDetailStepId() {
		return detailStepId;
	}

	public void setDetailStepId(String detailStepId) {
		this.detailStepId = detailStepId;
	}

	public String getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(String workItemId) {
		this.workItemId = workItemId;
	}

	public String getWorkingRevisionId() {
		return workingRevisionId;
	}

	public void setWorkingRevisionId(String workingRevisionId) {
		this.workingRevisionId = workingRevisionId;
	}

	public String getNewRevisionId() {
		return newRevisionId;
	}

	public void setNewRevisionId(String newRevisionId) {
		this.newRevisionId = newRevisionId;
	}

	public String[] getProcessIds() {
		return processIds;
	}

	public void setProcessIds(String[] processIds) {
		this.processIds = processIds;
	}

	public String getProcessProjectIdPropName() {
		return processProjectIdPropName;
	}

	public void setProcessProjectIdPropName(String processProjectIdPropName) {
		this.processProjectIdPropName = processProjectIdPropName;
	}

	public String getProcessProcessIdPropName() {
		return processProcessIdPropName;
	}

	public void setProcessProcessIdPropName(String processProcessIdPropName) {
		this.processProcessIdPropName = processProcessIdPropName;
	}
}
