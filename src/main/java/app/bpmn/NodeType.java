/*
 * Lists the kinds of graph node with their label strings, and maps either a label or an
 * ElementType to a node kind.
 */
package app.bpmn;

public enum NodeType {
	StartEvent("WorkflowStart"),
	EndEvent("WorkflowEnd"),
	UserTask("WorkflowUserTask"),
	Branch("WorkflowBranch"),
	Merge("WorkflowMerge"),
	DataObject("DataObject"),
	DataStore("DataStore"),
	MessageFlow("MessageFlow"),
	SequenceFlow("WorkflowFlow"),
	DataAssociation("DataAssociation"),
	Pool("Pool"),
	TextAnnotation("TextAnnotation"),
	Association("Association");

	public String label;
	
	NodeType(String label) {
		this.label = label;
	}
	
	/**
	 * Returns null when no label matches; labels lack the leading underscore of ElementType names,
	 * so "_WorkflowStart" gives null here.
	 */
	public static NodeType fromLabel(String label) {
		for (NodeType e : NodeType.values())
			if (e.label.equals(label)) return e;
		return null;
	}

	/**
	 * TerminateEventDefinition, SimpleAction, AdvancedAction and NameValue give null; a null
	 * argument throws NullPointerException from the switch.
	 */
	public static NodeType fromElementType(ElementType type) {
		switch (type) {
		case StartEvent: return StartEvent;
		case EndEvent: return EndEvent;
		case UserTask: return UserTask;
		case Branch: return Branch;
		case Merge: return Merge;
		case DataObject: return DataObject;
		case DataStore: return DataStore;
		case MessageFlow: return MessageFlow;
		case SequenceFlow: return SequenceFlow;
		case DataAssociation: return DataAssociation;
		case Pool: return Pool;
		default: return null;
		}
	}
}
