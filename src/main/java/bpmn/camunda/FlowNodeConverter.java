package bpmn.camunda;

import java.util.ArrayList;
import java.util.Collection;

import app.bpmn.ElementType;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import app.workflow.convert.ExportContext;
import lib.xml.XmlElement;

/**
 * Base class of the object capable of generating XML tags for workflow elements. This class handles elements that
 * require specific attributes to make them valid nodes of the 'flow node' category.
 * 
 */
public abstract class FlowNodeConverter extends ShapeConverter {

	/**
	 * Constructs a flow node tag, including its incoming and outgoing flows and data associations.
	 * 
	 * @param parent the parent XML tag
	 * @param elem the model element being processed
	 * @param name the name of the tag
	 * @param ctx the model exporter
	 * @return the newly created tag
	 */
	protected final XmlElement createFlowNode(final XmlElement parent, final ModelElement elem, final String name,
			final BpmnExporter ctx) {
		// Order matters: id, then name, then the incoming and outgoing children, then the data
		// association block, so flow references always precede it in the tag.
		final XmlElement tag = parent.addElement(name);
		writeElementId(tag, elem, ctx);
		writeName(tag, elem);
		writeEmptyName(tag, elem);

		// Data associations are only collected during the flow loops and written after them. Flows
		// of any other type are ignored.
		final Collection<ModelElement> outgoingDataElements = new ArrayList<ModelElement>();
		final Collection<ModelElement> incomingDataElements = new ArrayList<ModelElement>();

		// build the incoming nodes
		final ModelElement incoming[] = elem.getIncoming();
		// A null array means no flows; it is not an error.
		if (incoming != null) {
			for (final ModelElement inc : incoming) {
				if (inc.type == ElementType.SequenceFlow) {
					writeLinkOrRef(tag, BpmnNames.INCOMING, inc, ctx);
				} else if (inc.type == ElementType.DataAssociation) {
					incomingDataElements.add(inc);
				}
			}
		}

		// process outgoing flows
		final ModelElement outgoing[] = elem.getOutgoing();
		if (outgoing != null) {
			for (final ModelElement out : outgoing) {
				if (out.type == ElementType.SequenceFlow) {
					writeLinkOrRef(tag, BpmnNames.OUTGOING, out, ctx);
				} else if (out.type == ElementType.DataAssociation) {
					outgoingDataElements.add(out);
				}
			}
		}

		// process data elements
		final ExportContext ctxt = ctx.getContext();
		// The block is only created when at least one data association exists, so a node without
		// them gets no empty block.
		if ((incomingDataElements.size() > 0) || (outgoingDataElements.size() > 0)) {
			final XmlElement dataAssociations = tag.addElement(BpmnNames.DATA_ASSOCIATIONS);
			final Collection<String> inputListIds = new ArrayList<String>();
			final Collection<String> outputListIds = new ArrayList<String>();

			for (final ModelElement input : incomingDataElements) {
				// Each id is derived from the association's registered id. For example, "a1" gives
				// "a1-target" here and "a1-source" for an outgoing one.
				final String inputId = ctxt.getElementId(input) + "-target";
				final XmlElement dataInput = dataAssociations.addElement(BpmnNames.TARGET_DATA_ASSOCIATION);
				dataInput.setAttribute("id", inputId);
				inputListIds.add(inputId);
			}

			for (final ModelElement output : outgoingDataElements) {
				final String outputId = ctxt.getElementId(output) + "-source";
				final XmlElement dataOutput = dataAssociations.addElement(BpmnNames.SOURCE_DATA_ASSOCIATION);
				dataOutput.setAttribute("id", outputId);
				outputListIds.add(outputId);
			}

			// Both ref lists are always added once the block exists, even if one of them is empty.
			// Refs follow the order of the association tags above.
			final XmlElement dataInputRefs = dataAssociations.addElement(BpmnNames.TARGET_REFS);
			for (final String listId : inputListIds) {
				writeTextIfPresent(dataInputRefs, BpmnNames.TARGET_REF, listId);
			}

			final XmlElement dataOutputRefs = dataAssociations.addElement(BpmnNames.SOURCE_REFS);
			for (final String listId : outputListIds) {
				writeTextIfPresent(dataOutputRefs, BpmnNames.SOURCE_REF, listId);
			}

			// The referenced associations are processed only after the whole block is written,
			// inputs before outputs.
			for (final ModelElement input : incomingDataElements) {
				ctxt.processRef(tag, input, ctx);
			}
			for (final ModelElement output : outgoingDataElements) {
				ctxt.processRef(tag, output, ctx);
			}
		}

		return tag;
	}
}
