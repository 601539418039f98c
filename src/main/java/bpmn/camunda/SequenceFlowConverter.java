/*
 * Writes a sequence flow tag with its id, name, source and target references, and a formatted
 * condition child when conditionExpression is non-empty.
 */
package bpmn.camunda;

import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import app.convert.ExpressionFormatter;
import lib.xml.XmlElement;

public class SequenceFlowConverter extends EdgeConverter {
	
	@Override
	public XmlElement createNode(XmlElement parent, ModelElement elem, BpmnExporter ctx) {
		final XmlElement tag = parent.addElement(BpmnNames.SEQUENCE_FLOW);
		writeElementId(tag, elem, ctx);
		writeName(tag, elem);
		writeEmptyName(tag, elem);
		
		// flow relation
		final var src = elem.getSourceElement();
		final var tgt = elem.getTargetElement();
		
		// If an endpoint has no handler or processor in the context yet, its reference is
		// scheduled on the exporter instead of written now.
		writeTargetRef(tag, "sourceRef", src, ctx);
		writeTargetRef(tag, "targetRef", tgt, ctx);
		
		// conditions
		String cond = elem.getStringProperty("conditionExpression");
		if (cond != null && cond.length() > 0) {
			writeText(tag, BpmnNames.CONDITION_EXPRESSION, ExpressionFormatter.format(cond));
		}
		return tag;
	}
}
