package com.vp.vpserver.server.workflow.graphql;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.camunda.bpm.model.bpmn.instance.FlowNode;

/**
 * Walks the sequence flows of a BPMN model.
 */
public class BpmnModelHelper {

	private BpmnModelHelper() {
	}

	/**
	 * Finds the nearest node after start, following outgoing sequence flows breadth first, that is
	 * of the given type and accepted by the filter (a null filter accepts every node). The start
	 * node itself is not a candidate, each node is visited once, so loops end, and null is
	 * returned when the flows end first.
	 */
	public static <T extends FlowNode> T findNextElement(FlowNode start, Class<T> type, Predicate<T> filter) {
		Set<String> visited = new HashSet<String>();
		Deque<FlowNode> queue = new ArrayDeque<FlowNode>();
		visited.add(start.getId());
		queue.addAll(start.getSucceedingNodes().list());
		while (!queue.isEmpty()) {
			FlowNode node = queue.removeFirst();
			if (!visited.add(node.getId())) {
				continue;
			}
			if (type.isInstance(node)) {
				T candidate = type.cast(node);
				if (filter == null || filter.test(candidate)) {
					return candidate;
				}
			}
			queue.addAll(node.getSucceedingNodes().list());
		}
		return null;
	}
}
