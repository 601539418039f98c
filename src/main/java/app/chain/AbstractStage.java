/*
 * Base for export stages: process passes each call straight to the subclass's handle, detach
 * removes an element from the exporter's context, and stages report themselves as synchronous
 * unless isAsync is overridden.
 */
package app.chain;

import app.workflow.convert.BpmnExporter;
import app.convert.ExportHandler;
import app.bpmn.ModelElement;

import lib.xml.XmlElement;

public abstract class AbstractStage extends ExportHandler {
    public final void detach(ModelElement element, BpmnExporter exporter) {
        exporter.getContext().detach(element);
    }

    public XmlElement process(XmlElement xml, String type, ModelElement element, BpmnExporter exporter) {
        return handle(xml, type, element, exporter);
    }

    protected abstract XmlElement handle(XmlElement xml, String type, ModelElement element, BpmnExporter exporter);

    public boolean isAsync() {
        return false;
    }
}
