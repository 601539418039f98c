package app.workflow.convert;

import app.bpmn.NodeType;

/**
 * Names the group of a process's content that each node type belongs to, as the BPMN schema
 * orders a process's children: flow elements (nodes, flows and data), then artifacts.
 */
class TypeNameMapper extends ElementCategories {

	/**
	 * The flow category for flow elements and ARTIFACT_TYPE for annotations and associations;
	 * null for pools, message flows and data associations, which are not process children.
	 */
	public String nameOf(NodeType type) {
		String name = getFlowCategory(type);
		if (name == null && (type == NodeType.TextAnnotation || type == NodeType.Association)) {
			name = ARTIFACT_TYPE;
		}
		return name;
	}
}
