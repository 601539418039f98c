package app.chain;

import app.workflow.convert.BpmnExporter;
import app.bpmn.ModelElement;

import lib.xml.XmlElement;

/**
 * Contract for a single conversion step in the chain.
 */
public interface Stage {

    /**
     * @param xml the xml element
     * @param element the entity to convert
     * @param exporter the exporter instance
     * @return the converted result
     */
    public XmlElement execute(XmlElement xml, ModelElement element, BpmnExporter exporter);
}
