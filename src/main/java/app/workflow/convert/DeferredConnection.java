/*
 * Deferred visitor that writes a named reference from an XML element to a model element, but only
 * if that element got a converter or a stage during this export. Otherwise it just logs the
 * reference.
 */
package app.workflow.convert;

import app.bpmn.ModelElement;
import bpmn.camunda.ElementConverter;
import core.log.Log2;
import lib.xml.XmlElement;

class DeferredConnection implements ModelVisitor {
	/*
	 * writes a named ref once the referenced element is exported
	 */
	public final XmlElement xmlElement;
	public final String label;
	public final ModelElement ref;
	/**
	 * Passed on unchanged as the last argument of writeNamedRef.
	 */
	public final boolean expanded;
	
	public DeferredConnection(XmlElement xmlElement, String elementName, ModelElement value, boolean expand) {
		this.xmlElement = xmlElement;
		this.label = elementName;
		this.ref = value;
		this.expanded = expand;
	}
	
	@Override
	public void accept(BpmnExporter imex) {

		// A reference whose element has neither a converter nor a stage is logged and skipped, so
		// no reference to it is written.
		if (imex.getContext().getHandlerById(this.ref) == null && imex.getContext().getProcessor(this.ref) == null){
			Log2.info(">>> non-included ref: " + this.ref);
		}
		else {
			ElementConverter.writeNamedRef(this.xmlElement, this.label, this.ref, imex, this.expanded);		
		}
		
	}
	
}
