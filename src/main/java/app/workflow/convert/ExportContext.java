/*
 * Holds the registries one export run works with: which converter class handles each node type,
 * the converters and stages created per element id, and maps that turn model ids into unique
 * BPMN-valid XML ids. handleElement and handleShape find or create a converter keyed by the node's
 * element id (or node id when it has no element) and let it write XML. handleProcessor and
 * handlePool do the same for stages, chosen by element type. Ids are cached when first asked for,
 * so each element keeps one id for the whole run, and lookupId searches all id maps for a key.
 */
package app.workflow.convert;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.NodeType;
import app.bpmn.Process;
import bpmn.camunda.ElementConverter;
import bpmn.camunda.EventConverter;
import bpmn.camunda.GatewayConverter;
import bpmn.camunda.SequenceFlowConverter;
import bpmn.camunda.StartEventConverter;
import bpmn.camunda.UserTaskConverter;
import app.chain.AbstractStage;
import app.chain.Stage;
import vendor.diagram.ViewKey;
import common.util.IdGenerator;
import core.log.Log2;
import lib.xml.XmlElement;

import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ExportContext {
	/**
	 * Node type to converter class, filled in init. Node types not listed get no converter, and
	 * handleElement and handleShape ignore them.
	 */
	private Map<NodeType,Class> classByType;
	
	/**
	 * Converter instances by element id (or node id), so each element is converted by one instance
	 * for the whole run.
	 */
	private Map<String,ElementConverter> handlersById;
	
	/**
	 * Element type to stage class. newProcessor instantiates only the types present here.
	 */
	private Map<ElementType,Class> poolClassByType;
	
	/**
	 * Stage instances by element id, read by findProcessor and the deferred visitors.
	 */
	private Map<String,AbstractStage> processorsById;
	
	private Map<String,File> files = new HashMap<String, File>();
	
	/**
	 * Keyed by the node id of the first node; each entry keeps the linked nodes in insertion
	 * order, duplicates included.
	 */
	private Map<String,Collection<GraphNode>> linksByName = new HashMap<String, Collection<GraphNode>>();
	
	private Map<ViewKey,File> filesByKey = new HashMap<ViewKey, File>();
	
	private final Container container;
	private BpmnExporter exporter;
	
	// universal root element  
	private XmlElement rootElement;
	
	// maps of xml nodes from handlers
	private Map<String,XmlElement> elementsByKey = new HashMap<String, XmlElement>();
	
	/**
	 * The registries are built here, so converters can be looked up as soon as the context exists.
	 */
	public ExportContext(Container container, BpmnExporter exporter) {
		this.container = container;
		this.exporter = exporter;
		init();
	}
	
	public void setRootElement(XmlElement rootElement){
		this.rootElement = rootElement;
	}
	
	public XmlElement getRootElement(){
		return rootElement;
	}
	
	public void putElement(String key, XmlElement element){
		elementsByKey.put(key, element);
	}
	
	public XmlElement getElement(String key){
		return elementsByKey.get(key);
	}
	
	public void finish(){
		
	}
	
	private void init(){
		classByType = new HashMap<NodeType, Class>();
		handlersById = new HashMap<String, ElementConverter>();
		
		// shapes converters
		classByType.put(NodeType.UserTask, UserTaskConverter.class);
		classByType.put(NodeType.StartEvent, StartEventConverter.class);
		classByType.put(NodeType.EndEvent, EventConverter.class);
		classByType.put(NodeType.Branch, GatewayConverter.class);
		// Both gateway types share one converter class.
		classByType.put(NodeType.Merge,  GatewayConverter.class);
		classByType.put(NodeType.SequenceFlow, SequenceFlowConverter.class);
		
		poolClassByType = new HashMap<ElementType, Class>();
		// processors
		processorsById = new HashMap<String, AbstractStage>();
	}

	/**
	 * The label is turned into a NodeType first, so this answers only for labels
	 * NodeType.fromLabel recognizes.
	 */
	public boolean hasClassFor(String typeKey) {
		return classByType.containsKey(NodeType.fromLabel(typeKey));
	}
	
	private Collection<String> pendingIds = new HashSet<String>();
	private Collection<String> reservedIds = new HashSet<String>();
	
	/**
	 * An existing converter is returned unchanged. Otherwise a new one is made only when the node
	 * type has a registered class, and null is returned for all other types.
	 */
	private ElementConverter getOrCreateHandler(GraphNode src, boolean ignoreUnexported, boolean onlyCreateShape) {
		ElementConverter result = this.getHandler(src);
		if (result != null)
			return result;
		NodeType srcType = src.type;
		String id = null;
		// Uses the same key as getHandler, so a converter made here is found by later lookups for
		// the same node.
		if (src.getElement() != null){
			id = src.getElement().getElementId();
		} else {
			id = src.getNodeId();
		}
	    
		if (classByType.containsKey(srcType)) {
			return this.newHandler(srcType, id);
		}
		return null;
	}
	
	public void handleElement(GraphNode src, BpmnExporter writer, boolean ignoreUnexported) {
		ElementConverter result = this.getOrCreateHandler(src, ignoreUnexported, false);
		if (result != null)
			result.exportElement(src, writer);
	}
	
	public void handleShape(
			XmlElement targetDoc, GraphNode src,
			Rectangle b,
			BpmnExporter writer,
			ElementConverter parentHandler, 
			ModelElement allowedMessageTargetGroup,
			boolean ignoreUnexported) {
		// A converter that has already processed its node only refreshes the diagram; otherwise it
		// converts the node into targetDoc.
		ElementConverter result = this.getOrCreateHandler(src, ignoreUnexported, true);
		if (result != null) {
			if (result.isProcessed()) {
				result.refreshDiagram(src, b, writer);
			}
			else{
				result.convert(targetDoc, src, b, writer);
			}
		}
	}

	
	public void registerRef(ModelElement src, BpmnExporter writer) {
		if (!this.poolClassByType.containsKey(src.type)) {
			
		}
	}	
 
	public AbstractStage processRef(XmlElement target, ModelElement src, BpmnExporter writer) {
		return this.handleProcessor(target, null, src, writer);
	}
	
	// finds or creates the stage of the element and runs it
	public AbstractStage handleProcessor(XmlElement target, String id, ModelElement src, BpmnExporter writer) {
		
	   String elementId = src.getElementId();
		
	   
		// An existing stage is returned again. Only Stage instances run a second time, through
		// execute, while other stages are returned without running.
		AbstractStage result = this.findProcessor(elementId);
		if (result != null) {
			if (result instanceof Stage)
				((Stage)result).execute(target, src, writer);
			return result;
		}
		
		AbstractStage store = null;

		// A new stage is created only when its element type has a registered class. The id
		// parameter goes to process, but the registry key is always the element id.
		if (this.poolClassByType.containsKey(src.type)) {
			store = this.newProcessor(src.type, elementId);
		}
		
		if (store != null) {
			store.process(target, id, src, writer);
			return store;
		}
		return null;
	}
	
	
	// finds or creates the stage for the id and runs it
	public AbstractStage handlePool(XmlElement target, String id, ElementType type, BpmnExporter writer) {
		
	   String elementId = id;
		
	   
		// Same lookup as handleProcessor, keyed by the given id instead of an element's id, with
		// no source element passed to the stage.
		AbstractStage result = this.findProcessor(elementId);
		if (result != null) {
			if (result instanceof Stage)
				((Stage)result).execute(target, null, writer);
			return result;
		}
		
		AbstractStage store = null;

		store = this.newProcessor(type, elementId);
		
		if (store != null) {
			store.process(target, null, null, writer);
			return store;
		}
		return null;
	}
	
	/**
	 * Drops the converter and the stage kept for the element, so that the element is no longer
	 * handled by this run and a later visit starts afresh.
	 */
	public void detach(ModelElement element) {
		handlersById.remove(element.getElementId());
		processorsById.remove(element.getElementId());
	}

	/**
	 * Prefers the id of the node's model element and falls back to the node id, matching the key
	 * used by getOrCreateHandler.
	 */
	public ElementConverter getHandler(GraphNode src) {
		String elementId = null;
		if (src.getElement() != null){
			elementId = src.getElement().getElementId();
		} else {
			elementId = src.getNodeId();
		}
		return this.findHandler(elementId);
	}
	
	public ElementConverter getHandlerById(ModelElement src) {
		return this.handlersById.get(src.getElementId());
	}
	
	public ElementConverter findHandler(String id) {
		return this.handlersById.get(id);
	}

	private ElementConverter newHandler(NodeType type, String id) {
		Class clazz = classByType.get(type);
		if (clazz != null) {
			try {
				// Class.newInstance needs an accessible no-argument constructor. Failures are
				// logged and give null.
				ElementConverter store = (ElementConverter)clazz.newInstance();
				// With a null id the converter is not registered, so every later request builds a
				// new one.
				if (id != null)
					handlersById.put(id, store);
				return store;
			} catch (InstantiationException e) {
				Log2.error(e);
			} catch (IllegalAccessException e) {
				Log2.error(e);
			}
		}
		return null;
	}

	public AbstractStage getProcessor(ModelElement src) {
		return this.processorsById.get(src.getElementId());
	}
	
	public AbstractStage findProcessor(String id) {
		return this.processorsById.get(id);
	}
	
	private AbstractStage newProcessor(ElementType type, String id) {
		Class clazz = poolClassByType.get(type);
		if (clazz != null) {
			try {
				AbstractStage store = (AbstractStage)clazz.newInstance();
				// Registered before it runs, so a later handleProcessor call for the same id finds
				// it.
				this.processorsById.put(id, store);
				return store;
			} catch (InstantiationException e) {
				Log2.error(e);
			} catch (IllegalAccessException e) {
				Log2.error(e);
			}
		}
		return null;
	}
	

	
	public Container getContainer() {
		return this.container;
	}
	
	public void putFile(String id, File file) {
		files.put(id, file);
	}
	
	public Map<String, File> getFiles(){
		return files;
	}
	
	public void addLink(GraphNode id, GraphNode exp) {
		String oldId = id.getNodeId();
		Collection<GraphNode> result = linksByName.get(oldId);
		if (result == null) {
			result = new ArrayList<GraphNode>();
			linksByName.put(oldId, result);
		}
		result.add(exp);
	}
	
	/**
	 * Returns null, not an empty array, when no link was added for the node id.
	 */
	public GraphNode[] getLinks(GraphNode id) {
		String nodeId = id.getNodeId();
		Collection<GraphNode> result = linksByName.get(nodeId);
		if (result != null) {
			GraphNode[] arr = new GraphNode[result.size()];
			return result.toArray(arr);
		}
		return null;
	}
	
	public void putDiagramFile(ViewKey viewKey, File file) {
		this.filesByKey.put(viewKey, file);
	}
	
	public boolean hasDiagramFile(ViewKey viewKey) {
		return this.filesByKey.containsKey(viewKey);
	}

	Map<ViewKey,File> getFilesByKey() {
		return this.filesByKey;
	}
	
	/**
	 * renderedIds maps a model id to its sanitized XML id, or to null when it had none.
	 * renderedOwners maps each sanitized id back to the model id that claimed it. The generated
	 * maps cache ids from newId for elements, diagrams and flows.
	 */
	private Map<String,String> renderedIds = new HashMap<String, String>();
	private Map<String,String> renderedOwners = new HashMap<String, String>();
	private Map<String,String> generatedIds = new HashMap<String, String>();
	private Map<String,String> renderedDiagramIds = new HashMap<String, String>();
	private Map<String,String> generatedDiagramIds = new HashMap<String, String>();
	private Map<String,String> generatedFlowIds = new HashMap<String, String>();
	
	public String getElementId(ModelElement element) {
		return generateElementId(element, null, null);
	}

	/**
	 * Example: model id "3a-b" starts with a digit, becomes "_3a-b", then "_3a_b" after every
	 * non-word character is replaced. If "3a.b" later also sanitizes to "_3a_b", the owner check
	 * sees a different model id and sets the result to null, so that element gets a cached
	 * generated id instead.
	 */
	public String generateElementId(ModelElement element, BpmnExporter exporter, XmlElement targetElement) {
		String result;
		if (this.renderedIds.containsKey(element.getElementId()))
			result = this.renderedIds.get(element.getElementId());
		else {
			result = element.getElementId();
			if (result != null && result.length() > 0) {
				// we need a valid BPMN ID
				if (Character.isDigit(result.charAt(0))) {
					result = "_"+result;
				}
				// \W matches every character outside letters, digits and underscore.
				result = result.replaceAll("\\W", "_");
				if (this.renderedOwners.containsKey(result)) {
					if (!element.getElementId().equals(this.renderedOwners.get(result)))
						result = null;
				}
				if (result != null) {
					this.renderedIds.put(element.getElementId(), result);
					this.renderedOwners.put(result, element.getElementId());
				}
			}
			else {
				// A null or empty model id is stored as null, so every later call goes straight to
				// the generated-id cache.
				this.renderedIds.put(element.getElementId(), null);
			}
		}
		// Generated ids are cached per model id, so a rejected or empty id gets the same
		// replacement each time.
		if (result == null || result.length() <= 0) {
			// allocate new ID
			result = this.generatedIds.get(element.getElementId());
			if (result == null) {
				result = newId();
				this.generatedIds.put(element.getElementId(), result);
			}
		}
		return result;
	}
	
	public String getDiagramId(Process process) {
		String id = this.generateDiagramName(process);
		return "diagram-"+id;
	}

	public String getCollaborationId(Process process) {
		String id = this.generateDiagramName(process);
		return "collaboration-"+id;
	}
	
	public String getDiagramName(Process process) {
		return this.generateDiagramName(process);
	}
	
	/**
	 * Same sanitizing as generateElementId, but with no collision check, so two processes whose
	 * ids sanitize alike get the same diagram name.
	 */
	private String generateDiagramName(Process process) {
		String result;
		if (this.renderedDiagramIds.containsKey(process.getElementId()))
			result = this.renderedDiagramIds.get(process.getElementId());
		else {
			result = process.getElementId();
			if (result != null && result.length() > 0) {
				// we need a valid BPMN ID
				if (Character.isDigit(result.charAt(0))) {
					result = "_"+result;
				}
				result = result.replaceAll("\\W", "_");
				this.renderedDiagramIds.put(process.getElementId(), result);
			}
			else {
				this.renderedDiagramIds.put(process.getElementId(), null);
			}
		}
		if (result == null || result.length() <= 0) {
			// allocate new ID
			result = this.generatedDiagramIds.get(process.getElementId());
			if (result == null) {
				result = newId();
				this.generatedDiagramIds.put(process.getElementId(), result);
			}
		}
		return result;
	}
	
	/**
	 * Flow ids are always generated and cached per node id, whatever id the node has.
	 */
	public String getFlowId(GraphNode src) {
		String result = this.generatedFlowIds.get(src.getNodeId());
		if (result == null) {
			result = this.newId();
			this.generatedFlowIds.put(src.getNodeId(), result);
		}
		return result;
	}
	
	public boolean hasFlowId(GraphNode src) {
		return this.generatedFlowIds.containsKey(src.getNodeId());
	}
	
	/**
	 * Search order is generated element ids, generated flow ids, generated diagram ids, sanitized
	 * element ids, then sanitized diagram ids. Diagram entries get "diagram-" unless
	 * ignoreDiagramPrefix is set, and an unknown key is returned as it is.
	 */
	public String lookupId(String key, boolean ignoreDiagramPrefix) {
		String result = this.generatedIds.get(key);
		if (result == null)
			result = this.generatedFlowIds.get(key);
		if (result == null) {
			result = this.generatedDiagramIds.get(key);
			if (result != null && !ignoreDiagramPrefix)
				result = "diagram-"+result;
		}
		if (result != null)
			return result;
		result = this.renderedIds.get(key);
		if (result == null) {
			result = this.renderedDiagramIds.get(key);
			if (result != null && !ignoreDiagramPrefix)
				result = "diagram-"+result;
		}
		if (result != null)
			return result;
		return key;
	}
	
	/**
	 * Each id starts with "ID_".
	 */
	public synchronized String newId() {
		return "ID_" + IdGenerator.generate("_");
	}
}
