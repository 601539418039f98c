package bpmn.camunda;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.Process;
import app.workflow.convert.BpmnExporter;
import app.convert.ElementHandler;
import app.workflow.convert.ElementOrderComparator;
import app.workflow.convert.ExportContext;
import lib.export.ExportableElement;
import lib.meta.PropertyType;
import lib.xml.XmlElement;

/**
 * 
 * Base class for Camunda BPMN converter classes, making BPMN conversion to Camunda schema.
 *
 */
public abstract class ElementConverter extends ElementHandler implements ExportableElement {
	/**
	 * Set by convert to the created process tag, which may be null. refreshDiagram decorates this
	 * tag again.
	 */
	private XmlElement diagramElement;
	/**
	 * Set at the start of convert, even for nodes without a model element.
	 */
	private boolean processed = false;

	public boolean isProcessed() {
		return processed;
	}

	/**
	 * Registers the ids of the graph node and its model element in the context.
	 * 
	 * @param node the graph node
	 * @param ctx  the workflow converter context
	 */
	public final void exportElement(final GraphNode node, final BpmnExporter ctx) {
		// Called only to register ids; the return values are ignored. The flow id is registered
		// first, then the element id, if there is one.
		ctx.getContext().getFlowId(node);
		if (node.getElement() != null) {
			ctx.getContext().getElementId(node.getElement());
		}

		// Hook run at registration time. StartEventConverter sets the exporter's default prefix
		// here, and UserTaskConverter reads it through getDefaultPrefix.
		registerMainForm(node, ctx);

		// With the default isExtended of false, no extension is written.
		if (isExtended()) {
			final Process extension = getExtension(node);
			writeExtension(extension, getExtensionProperties(), ctx);
		}
	}

	protected void registerMainForm(final GraphNode node, final BpmnExporter ctx) {
	}

	/**
	 * Generates the element in the process XML. The element is added as a child of the parent and the attached
	 * elements are processed.
	 * 
	 * @param parent the parent of the object
	 * @param node   the graph node attached
	 * @param bounds the default bounds
	 * @param ctx    the model exporter
	 * @return the newly built process element, with wired up attributes, or null if the node has no element
	 */
	public final XmlElement convert(final XmlElement parent, final GraphNode node, final Rectangle bounds,
			final BpmnExporter ctx) {
		// Marked before the null check, so a node without an element also counts as processed.
		ElementConverter.this.processed = true;

		final ModelElement elem = node.getElement();
		// Without a model element, no tag is created and attached nodes are not converted.
		if (elem == null) {
			return null;
		}

		final XmlElement processElement = createNode(parent, elem, ctx);
		// Stored even when createNode returned null.
		diagramElement = processElement;
		if (processElement != null) {

			// generates the attached visual elements

			convertAttached(processElement, node, bounds, ctx);
			// Decoration runs after the attached nodes have been nested.
			decorateShape(processElement, node, bounds, ctx);
		}

		return processElement;
	}

	/**
	 * Generates XML code for the specific workflow element.
	 * 
	 * @param parent the parent of the object
	 * @param elem   the model element
	 * @param ctx    the model exporter
	 * @return the newly built process element, with wired up attributes
	 */
	protected abstract XmlElement createNode(final XmlElement parent, final ModelElement elem, final BpmnExporter ctx);

	/**
	 * Processes all elements attached to this workflow element, so the attached elements will be nested within this
	 * element.
	 * 
	 * @param parent        the parent tag
	 * @param node          the graph node
	 * @param defaultBounds the default bounds
	 * @param ctx           the model exporter
	 */
	protected final void convertAttached(final XmlElement parent, final GraphNode node, final Rectangle defaultBounds,
			final BpmnExporter ctx) {
		final ExportContext context = ctx.getContext();
		// A null or empty array means nothing is attached.
		final GraphNode[] attachedNodes = context.getLinks(node);
		if ((attachedNodes != null) && (attachedNodes.length > 0)) {
			// The array returned by getLinks is sorted in place. Single entries need no sort.
			if (attachedNodes.length > 1) {
				// sort the attached nodes
				Arrays.sort(attachedNodes, new ElementOrderComparator());
			}

			for (final GraphNode attached : attachedNodes) {
				// Each attached node is handled with this converter as owner and nested inside the
				// parent tag.
				context.handleShape(parent, attached, defaultBounds, ctx, this, attached.getElement(), false);
			}
		}
	}

	/**
	 * Decorates the previously generated element again, according to the given graph node.
	 * 
	 * @param node          the graph node
	 * @param defaultBounds the default bounds
	 * @param ctx           the model exporter
	 */
	public final void refreshDiagram(final GraphNode node, final Rectangle defaultBounds, final BpmnExporter ctx) {
		// Uses the tag stored by the last convert call on this instance.
		decorateShape(diagramElement, node, defaultBounds, ctx);
	}

	protected void decorateShape(final XmlElement elem, final GraphNode node, final Rectangle defaultBounds, final BpmnExporter ctx) {
	}

	/**
	 * Builds the diagram element for this workflow element, using {@link #buildElement}.
	 * 
	 * @param parent      the parent of the XML element being generated
	 * @param diagramNode the parent node for diagram
	 * @param node        the graph node
	 * @param ctx         the exporter context
	 * @return the newly built element
	 */
	public final XmlElement createElement(final XmlElement parent, final XmlElement diagramNode, final GraphNode node,
			final BpmnExporter ctx) {
		// Subclasses choose between a shape and an edge.
		return buildElement(parent, diagramNode, node, ctx);
	}

	/**
	 * Builds the diagram element for this workflow element. To be implemented by subclasses, as the actual shape depends on
	 * whether the element is a shape or an edge.
	 * 
	 * @param parent      the parent of the XML element being generated
	 * @param diagramNode the parent node for diagram
	 * @param node        the graph node
	 * @param ctx         the exporter context
	 * @return the newly built element
	 */
	protected abstract XmlElement buildElement(final XmlElement parent, final XmlElement diagramNode, final GraphNode node,
			final BpmnExporter ctx);

	/**
	 * Returns whether the element is a container. Subclasses may override this method and return true.
	 * 
	 * @return false by default
	 */
	protected boolean isContainer() {
		// GatewayConverter and UserTaskConverter return true.
		return false;
	}

	/**
	 * Adds a bounds element, computed from the x, y, width, height of the given node relative to the default bounds.
	 * 
	 * @param node          the node
	 * @param defaultBounds the default bounds
	 * @param boundsElem    the element to add the bounds element to
	 */
	private void addBounds(final GraphNode node, final Rectangle defaultBounds, final XmlElement boundsElem) {
		final XmlElement elem = boundsElem.addElement("vp:bounds");
		// Offsets are relative to the default bounds. For example, an inset of (150, 80) with a
		// default origin of (100, 50) gives x=50 and y=30.
		elem.setIntAttribute("x", node.getInsetX() - defaultBounds.x);
		elem.setIntAttribute("y", node.getInsetY() - defaultBounds.y);
		elem.setIntAttribute("width", node.getDefaultWidth());
		elem.setIntAttribute("height", node.getDefaultHeight());
	}

	/**
	 * Returns true, if the element is extended.
	 * 
	 * @return true, if extended attributes to persist
	 */
	public boolean isExtended() {
		return false;
	}

	/**
	 * Returns the extension root element. By default <code>null</code> is returned and no extension attributes are stored.
	 * 
	 * @param node the graph node
	 * @return the root of the extension element
	 */
	protected Process getExtension(final GraphNode node) {
		return null;
	}

	/**
	 * Returns the extension properties, which are of interest. By default, returns no properties.
	 * 
	 * @return null, or list of extension properties
	 */
	protected String[] getExtensionProperties() {
		return null;
	}

	/**
	 * Writes the process extension.
	 * 
	 * @param extElement  the diagram extension element. If null, nothing is exported
	 * @param diagramTags the tags of interest
	 * @param ctx         the model exporter
	 */
	private final void writeExtension(final Process extElement, final String[] diagramTags, final BpmnExporter ctx) {
		if (extElement != null) {
			final ExportContext exportCtx = ctx.getContext();

			final Collection<String> diagramTagSet = new HashSet<String>();
			// A null tag array is treated as empty.
			final int len = diagramTags == null ? 0 : diagramTags.length;
			for (int i = 0; i < len; i++) {
				diagramTagSet.add(diagramTags[i]);
			}

			exportCtx.getDiagramId(extElement);
		}
	}

	private final void writeExtensionItem(final Process p, final ModelElement elem, final XmlElement value, final String[] ids,
			final BpmnExporter ctx, final ElementConverter me) {
	}

	public final void initElement(final XmlElement elem, final GraphNode node, final BpmnExporter ctx) {
	}

	private final void writeProperty(final XmlElement propertiesElement, final PropertyType prop, final XmlElement value,
			final ModelElement elem, final String[] diagramTagsArray, final BpmnExporter ctx) {
	}

	/**
	 * Returns whether the workflow element is interactive.
	 * 
	 * @return false by default
	 */
	public boolean isInteractive() {
		return false;
	}

	/**
	 * Writes the model element id, as registered in the export context.
	 * 
	 * @param elem the tag that receives the attribute
	 * @param link the model element
	 * @param ctx  the model exporter
	 */
	public static final void writeElementId(final XmlElement elem, final ModelElement link, final BpmnExporter ctx) {
		// registerElementId also receives the tag that carries the id.
		elem.setAttribute("id", ctx.getContext().generateElementId(link, ctx, elem));
	}

	/**
	 * Writes diagram-level element id (e.g. graph node id), which is derived from {@link GraphNode}.
	 * 
	 * @param elem the tag that receives the attribute
	 * @param node the graph node
	 * @param ctx  the model exporter
	 */
	public final static void writeDiagramId(final XmlElement elem, final GraphNode node, final BpmnExporter ctx) {
		// The same flow id that exportElement registers for the node.
		elem.setAttribute("id", ctx.getContext().getFlowId(node));
	}

	/**
	 * Writes an extension element id.
	 * 
	 * @param elem    the tag that receives the attribute
	 * @param process the extension process
	 * @param ctx     the model exporter
	 */
	public static final void writeExtensionId(final XmlElement elem, final Process process, final BpmnExporter ctx) {
		elem.setAttribute("id", ctx.getContext().getDiagramId(process));
	}

	/**
	 * Writes a target reference, using specified attribute name.
	 * 
	 * @param elem the tag that receives the attribute
	 * @param name the name of the attribute, for example sourceRef
	 * @param lnk  the referenced element
	 * @param ctx  the model exporter
	 */
	public static final void writeTargetRef(final XmlElement elem, final String name, final ModelElement lnk,
			final BpmnExporter ctx) {
		writeRefAttribute(elem, name, lnk, ctx, false);
	}

	/**
	 * Writes a reference attribute. If the referenced element is not known to the context yet, the reference is
	 * scheduled to be resolved later.
	 * 
	 * @param elem      the tag that receives the attribute
	 * @param name      the name of the attribute, for example sourceRef
	 * @param link      the element which is being referenced
	 * @param ctx       the exporter
	 * @param reference whether to reference the data reference object
	 */
	public static final void writeRefAttribute(final XmlElement elem, final String name, final ModelElement link,
			final BpmnExporter ctx, final boolean reference) {
		if (link != null) {
			// A reference is written now only if the context already has a handler or processor
			// for the element. Otherwise the name and reference flag are scheduled for later. A
			// null link writes nothing.
			if ((ctx.getContext().getHandlerById(link) == null) && (ctx.getContext().getProcessor(link) == null)) {
				// target element has not been generated yet
				ctx.scheduleConnection(elem, name, link, reference);
			} else {
				writeNamedRef(elem, name, link, ctx, reference);
			}
		}
	}

	/**
	 * Writes a reference as a child tag. If the referenced element is not known to the context yet, the reference is
	 * scheduled to be resolved later.
	 * 
	 * @param elem the tag that receives the child
	 * @param name the name of the child tag, for example incoming
	 * @param lnk  the element which is being referenced
	 * @param ctx  the exporter
	 */
	public static final void writeLinkOrRef(final XmlElement elem, final String name, final ModelElement lnk, final BpmnExporter ctx) {
		if (lnk != null) {
			// Same readiness check as writeRefAttribute, but a ready reference becomes a child tag
			// whose text is the element id.
			if ((ctx.getContext().getHandlerById(lnk) == null) && (ctx.getContext().getProcessor(lnk) == null)) {
				// target element has not been generated yet
				ctx.schedulePoolRef(elem, name, lnk);
			} else {
				writeTextIfPresent(elem, name, ctx.getContext().getElementId(lnk));
			}
		}
	}

	/**
	 * Writes the name of the element.
	 * 
	 * @param elem the tag that receives the attribute
	 * @param n    the model element
	 */
	public static final void writeName(final XmlElement elem, final ModelElement n) {
		elem.setAttribute("name", n.getName());
	}

	/**
	 * Does nothing.
	 * 
	 * @param elem the tag
	 * @param n    the model element
	 */
	public final static void writeEmptyName(final XmlElement elem, final ModelElement n) {
	}

	/**
	 * Writes contents to the tag.
	 * 
	 * @param x    the tag that receives the child
	 * @param name the name of the child tag
	 * @param text the text
	 */
	public static final void writeText(final XmlElement x, final String name, final String text) {
		writeTextIfPresent(x, name, text);
	}

	/**
	 * Writes contents to the tag. If the text is null, the tag is not created.
	 * 
	 * @param x    the tag that receives the child
	 * @param name the name of the child tag
	 * @param text the text
	 */
	public final static void writeTextIfPresent(final XmlElement x, final String name, final String text) {
		// Null text creates no tag; an empty string still does.
		if (text != null) {
			x.addElement(name).setText(text);
		}
	}

	public static void writeNamedRef(final XmlElement elem, final String name, final ModelElement link, final BpmnExporter ctx,
			final boolean reference) {
		String r = ctx.getContext().getElementId(link);

		// The suffix applies only with reference=true and only to DataObject or DataStore. For
		// example, "d1" becomes "d1-reference".
		if (reference && ((link.type == ElementType.DataObject) || (link.type == ElementType.DataStore))) {
			r += "-reference";
		}
		elem.setAttribute(name, r);
	}

	/**
	 * Override for specific elements that always appear as nested within parent element.
	 * 
	 * @return false by default
	 */
	public boolean isInlined(final ModelElement elem) {
		return false;
	}
}
