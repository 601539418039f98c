/*
 * Lookup tables for placing flow elements: a node type's flow category, a node type's top-level
 * category, and the categories that may contain a given category. findReachableTarget combines
 * them to check whether an attached node can hold a flow node.
 */
package app.workflow.convert;

import app.bpmn.NodeType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class ElementCategories {
	
	/**
	 * Only Pool is given a top-level category ("process"); any other type maps to null.
	 */
	private Map<NodeType, String> topLevelCategories = new HashMap<NodeType, String>();
	/**
	 * Flow nodes, sequence flows and data objects and stores all fall into "flowElement".
	 */
	private Map<NodeType, String> flowCategories = new HashMap<NodeType, String>();
	/**
	 * Keyed by a contained category. The value is the set of categories that may contain it, which
	 * findReachableTarget compares against a node's top-level category.
	 */
	private Map<String, Collection<String>> childCategories = new HashMap<String, Collection<String>>();
	
	public final String PROCESS_TYPE = "process"; 
	public final String SUB_PROCESS_TYPE = "subProcess"; 
	public final String SUB_CHOREOGRAPHY_TYPE = "subChoreography"; 
	public final String FLOW_ELEMENT_TYPE = "flowElement";
	public final String ARTIFACT_TYPE = "artifact";
	public final String LANE_SET_TYPE = "laneSet";

	public ElementCategories() {
		this.topLevelCategories.put(NodeType.Pool, this.PROCESS_TYPE);
		
		this.flowCategories.put(NodeType.UserTask, 		this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.StartEvent,	this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.EndEvent,  	this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.Branch,		this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.Merge, 		this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.SequenceFlow,	this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.DataObject,	this.FLOW_ELEMENT_TYPE);
		this.flowCategories.put(NodeType.DataStore,		this.FLOW_ELEMENT_TYPE);
		
		// Flow elements and artifacts may sit in a process, sub-process or sub-choreography. Lane
		// sets may sit only in a process or sub-process.
		this.registerChildCategories(this.FLOW_ELEMENT_TYPE, new String[] {this.PROCESS_TYPE, this.SUB_PROCESS_TYPE, this.SUB_CHOREOGRAPHY_TYPE});
		this.registerChildCategories(this.ARTIFACT_TYPE, new String[] {this.PROCESS_TYPE, this.SUB_PROCESS_TYPE, this.SUB_CHOREOGRAPHY_TYPE});
		this.registerChildCategories(this.LANE_SET_TYPE, new String[] {this.PROCESS_TYPE, this.SUB_PROCESS_TYPE});
		
	}
	
	public String getTopLevelCategory(NodeType type) {
		return this.topLevelCategories.get(type);
	}
	
	public String getFlowCategory(NodeType type) {
		return this.flowCategories.get(type);
	}

	private void registerChildCategories(String parentType, String[] childTypes) {
		Collection<String> result = new HashSet<String>();
		for (String type : childTypes)
			result.add(type);
		// Registering a category again replaces its set instead of merging.
		this.childCategories.put(parentType, result);
	}
	
	/**
	 * Returns null for an unregistered category, and findReachableTarget then returns null.
	 */
	public Collection<String> getChildCategories(String type) {
		return this.childCategories.get(type);
	}
}
