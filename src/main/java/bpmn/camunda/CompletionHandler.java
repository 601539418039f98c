/*
 * A model visitor holding an element reference, its diagram element and a label, all fixed at
 * construction; accept receives the exporter and returns without acting on it.
 */
package bpmn.camunda;

import app.workflow.convert.BpmnExporter;
import app.workflow.convert.ModelVisitor;
import lib.meta.ElementRef;
import lib.xml.XmlElement;

class CompletionHandler implements ModelVisitor {
	private final ElementRef elementId;
	private final XmlElement diagramElement;
	private final String label;

	public CompletionHandler(final ElementRef id, final XmlElement diagramElement, final String label) {
		this.elementId = id;
		this.diagramElement = diagramElement;
		this.label = label;
	}

	@Override
	public void accept(final BpmnExporter ctx) {
	}
}
