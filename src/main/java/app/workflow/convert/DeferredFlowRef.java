/*
 * Deferred visitor that writes the referenced element's BPMN id as child text, once the export has
 * made a converter or stage for it. References with neither are only logged.
 */
package app.workflow.convert;

import app.bpmn.ModelElement;
import bpmn.camunda.ElementConverter;
import core.log.Log2;
import lib.xml.XmlElement;

public class DeferredFlowRef implements ModelVisitor {
	/*
	 * writes the id of the referenced element as text 
	 */
	public final XmlElement xmlElement;
	public final String label;
	public final ModelElement ref;
	
	public DeferredFlowRef(XmlElement xmlElement, String elementName, ModelElement ref) {
		this.xmlElement = xmlElement;
		this.label = elementName;
		this.ref = ref;
	}
	
	@Override
	public void accept(BpmnExporter imex) {
		
		if (imex.getContext().getHandlerById(this.ref) == null && imex.getContext().getProcessor(this.ref) == null){
			Log2.info(">>> non-included ref: " + this.ref);
		}
		else 
			ElementConverter.writeTextIfPresent(this.xmlElement, this.label, imex.getContext().getElementId(this.ref));
	}
	
}
