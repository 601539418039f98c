/*
 * Writes a BPMN event tag through the shared flow-node builder and, when the behavior property is
 * exactly "Terminate", nests a terminate event definition inside it.
 */
package bpmn.camunda;

import app.bpmn.ElementType;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import lib.xml.XmlElement;

public class EventConverter extends FlowNodeConverter {

	@Override
	public XmlElement createNode(XmlElement parent, ModelElement elem, BpmnExporter ctx) {
		XmlElement flowNode = super.createFlowNode(parent, elem, BpmnNames.EVENT, ctx);
		if ("Terminate".equals(elem.getStringProperty("behavior"))) {
			// An element id "e1" yields "e1-terminate"; the throwaway model element lets the id go
			// through writeElementId like any other element.
			var elemId = elem.getElementId() + "-terminate";
			var behaviorModel = new ModelElement(elemId, ElementType.TerminateEventDefinition);

			XmlElement child = flowNode.addElement(BpmnNames.TERMINATE_EVENT_DEFINITION);
			writeElementId(child, behaviorModel, ctx);
		}

		return flowNode;
	}
}
