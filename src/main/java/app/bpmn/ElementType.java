/*
 * Lists the kinds of model element, each paired with the name string it carries in the source
 * model, and looks a kind up by that name.
 */
package app.bpmn;

public enum ElementType {
	StartEvent("_WorkflowStart"),
	EndEvent("_WorkflowEnd"),
	UserTask("_WorkflowUserTask"),
	Branch("_WorkflowBranch"),
	Merge("_WorkflowMerge"),
	DataObject("DataObject"),
	DataStore("DataStore"),
	TerminateEventDefinition("TerminateEventDefinition"),
	MessageFlow("MessageFlow"),
	SequenceFlow("_WorkflowFlow"),
	DataAssociation("DataAssociation"),
	Pool("Pool"),
	
	SimpleAction("_WorkflowSimpleAction"),
	AdvancedAction("_WorkflowAdvancedAction"),
	NameValue("_NameValue"),
	;

	public String bpmnName;
	
	ElementType(String bpmnName) {
		this.bpmnName = bpmnName;
	}
	
	/**
	 * Linear scan over every constant; an unknown or null name returns null rather than a default.
	 */
	public static ElementType fromBpmnName(String bpmnName) {
		for (ElementType e : ElementType.values())
			if (e.bpmnName.equals(bpmnName)) return e;
		return null;
	}
}
