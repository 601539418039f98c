/*
 * Converts gateways. Every element becomes an exclusive gateway unless it is a Merge whose wait
 * property is true, which becomes a parallel gateway. After the shared flow-node tag is built, the
 * default outgoing sequence flow is written as a reference.
 */
package bpmn.camunda;

import app.workflow.blueprint.ParallelGatewayDefaultFlowWarning;
import app.workflow.blueprint.TaskDefaultFlowWarning;
import app.bpmn.ElementType;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import lib.xml.XmlElement;

public class GatewayConverter extends FlowNodeConverter {
	@Override
	public XmlElement createNode(final XmlElement parent, final ModelElement elem, final BpmnExporter ctx) {
		String type = BpmnNames.EXCLUSIVE_GATEWAY;
		switch (elem.type) {
		case Merge:
			if (elem.getBooleanProperty("wait", false)) {
				type = BpmnNames.PARALLEL_GATEWAY;
			}
			break;
		}

		final XmlElement tag = super.createFlowNode(parent, elem, type, ctx);
		addDefaultFlows(tag, elem, ctx);
		return tag;
	}

	@Override
	protected boolean isContainer() {
		return true;
	}

	/**
	 * Writes the first outgoing sequence flow marked default as the tag's default attribute, and
	 * any further default flow reports a warning. On a parallel gateway tag, each default flow
	 * reports a warning and none is written. The user task converter also calls this.
	 */
	static void addDefaultFlows(final XmlElement tag, final ModelElement node, final BpmnExporter ctx) {
		boolean has = false;
		final ModelElement[] outgoing = node.getOutgoing();
		if (outgoing != null) {
			for (final ModelElement out : outgoing) {
				if (out.type == ElementType.SequenceFlow) {
					final ModelElement seq = out;
					final boolean isDefault = seq.getBooleanProperty("default", false);
					if (isDefault) {
						if (BpmnNames.PARALLEL_GATEWAY.equals(tag.getName())) {
							ctx.notifyStatus(new ParallelGatewayDefaultFlowWarning(node.getName()));
						} else {
							if (has) {
								ctx.notifyStatus(new TaskDefaultFlowWarning(node.getName()));
							} else {
								has = true;
								writeTargetRef(tag, "default", seq, ctx);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isInteractive() {
		return true;
	}
}
