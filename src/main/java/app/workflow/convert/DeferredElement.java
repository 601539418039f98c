package app.workflow.convert;

import app.bpmn.ModelElement;
import lib.xml.XmlElement;

/**
 * Resolves a reference only when no converter and no stage exist for it yet.
 */
class DeferredElement implements ModelVisitor {
	/*
	 * Deferred processing of a model element ref that has 
	 * no handler or stage yet.
	 */
	public final ModelElement ref;
	public final XmlElement xmlElement;

	public DeferredElement(ModelElement r, XmlElement xmlElement) {
		this.ref = r;
		this.xmlElement = xmlElement;
	}

	@Override
	public void accept(BpmnExporter imex) {
		ModelElement ref = this.ref;
		XmlElement xmlElement = this.xmlElement;
		
		ExportContext context = imex.getContext();
			
			// A reference that already has a converter or stage has already been exported, so it
			// is left alone.
			if (context.findHandler(ref.getElementId()) == null && context.findProcessor(ref.getElementId()) == null) 
				context.processRef(xmlElement, ref, imex);

	}
}
