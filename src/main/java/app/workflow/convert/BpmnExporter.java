/*
 * Turns the process model held by a ModelHolder into a BPMN 2.0 XML document and writes it out.
 * export stores per-run state (the request, a fresh ExportContext and the error sink), builds the
 * definitions root, and lets writeProcesses emit collaborations, participants and processes
 * through the context's converters. Work queued through the schedule methods waits until flush
 * runs it, which happens only after all processes are written. Serializing is skipped once errors
 * were reported. Per-run state and the global BpmnSyntax prefixes are reset in finally blocks, so
 * the instance holds one run's state at a time.
 */
package app.workflow.convert;

import com.vp.vpserver.server.model.TWProject;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.ModelIndex;
import app.bpmn.Process;
import bpmn.camunda.ElementConverter;
import app.workflow.blueprint.ValidationError;
import app.workflow.blueprint.ValidationResult;
import app.workflow.blueprint.ValidationWarning;
import app.workflow.blueprint.XmlOutputError;
import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;
import vendor.xmlout.XmlSerializer;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BpmnExporter {

	
	/**
	 * Written into the exporter and exporterVersion attributes of the definitions root.
	 */
	public static final String EXPORTER_NAME = "Acme Modeler";
	public static final String EXPORTER_VERSION = "1";
	
	/**
	 * Set only for the duration of an export and cleared in its finally block, so getModelRoot
	 * returns null between runs.
	 */
	private ModelHolder request;
    /**
     * Error sink of the current run; notifyEvent and notifyStatus dereference it, so they may only
     * be called while an export is in progress.
     */
    private ValidationResult writeListener;
	/**
	 * A new context is made for every export, so ids, converters and stages never carry over from
	 * one run to the next.
	 */
	private ExportContext context;
	/**
	 * Handed to each new ExportContext as its container.
	 */
	private Container parent;
	private String defaultPrefix = null;
	
	private boolean initialized = false;
	public final TWProject project;

	private final String projectName;
	private final Integer projectVersion;

	/**
	 * Sets initialized, and nothing in this class clears it, so writeDefinitions adds the camunda
	 * namespace on every export.
	 */
	public BpmnExporter(TWProject project, String projectName, Integer projectVersion){
		this.project = project;
		this.projectName = projectName;
		this.projectVersion = projectVersion;
		initialized = true;
	}
	
	/**
	 * First non-null value wins: later calls are ignored once a prefix is set, but a call with
	 * null leaves the field open for a later one.
	 */
	public void setDefaultPrefix(String defaultPrefix) {
		if (this.defaultPrefix == null)
			this.defaultPrefix = defaultPrefix;
	}
	
	public String getDefaultPrefix() {
		return defaultPrefix;
	}
	
	public void notifyEvent(ValidationError e) {
		writeListener.addError(e);
	}

	public void notifyStatus(ValidationWarning e) {
		writeListener.addWarning(e);
	}

	/**
	 * Returns null when no export is running, because request is cleared when an export ends.
	 */
	public ModelIndex getModelRoot() {
		return this.request == null ? null : this.request.model;
	}


	public String getProjectName() {
		return projectName;
	}

	public Integer getVersion() {
		return projectVersion;
	}
	
	public ExportContext getContext() {
		return this.context;
	}

	
	public boolean isInitialized(){
		return initialized;
	}
	/**
	 * Exports the model of the request as BPMN XML.
	 * 
	 * @param request   ModelHolder that contains the model to export 
	 * @param output    target output stream
	 * @param indent    whether the output is indented
	 * @param encoding  output encoding, UTF-8 if null
	 * @param errors    collects the errors and warnings of the export
	 * @return the context used for the export 
	 */
	public ExportContext export(
			ModelHolder request, 
			OutputStream output, 
			boolean indent, 
			String encoding, 
			ValidationResult errors) {
		
		// Passes the stream on as a plain Object; exportTo also accepts a File target.
		return exportTo(request, output, indent, encoding, errors);
	}
	
	/**
	 * output may be an OutputStream or a File. Any other type only records an XmlOutputError.
	 */
	private ExportContext exportTo(ModelHolder request, 
								   Object output,
								   boolean indent, 
								   String encoding, 
								   ValidationResult errors) {
		// The prefixes must be in place before any element is created, because element names and
		// the bpmn namespace declaration are built from them. The outer finally resets them even
		// if building throws.
		BpmnSyntax.setPrefixes("bpmn:", "bpmndi:", "omgdc:", "omgdi:");
		try {
			this.request = request;
			this.context = new ExportContext(this.parent, this);
			this.writeListener = errors;
			
			try {
				XmlReader writer = new XmlReader();
				
				this.writeDefinitions(writer.getDocument(), this.context);
				
				// When building reported errors, the document is closed without being written and
				// context.finish is not called. The context is still returned.
				if (errors.hasErrors())
					writer.close();
				else {
					if (output instanceof OutputStream) {
						OutputStream stream = (OutputStream)output;
						// A null encoding means UTF-8. A false result from the serializer is
						// turned into an XmlOutputError in the caller's error list.
						boolean done = encoding == null
						             ? XmlSerializer.write(writer, stream, indent, "UTF-8")
						             : XmlSerializer.write(writer, stream, indent, encoding);
						if (!done)
							this.notifyEvent(new XmlOutputError());
					}
					else if (output instanceof File) {
						File targetFile = (File)output;
						boolean done = false;
						if (encoding == null) {
							try {
								// The stream is closed in the inner finally whether writing
								// succeeds or not.
								OutputStream stream = new FileOutputStream(targetFile);
								try {
									done = XmlSerializer.write(writer, stream, indent, "UTF-8");
								} finally {
									stream.close();
								}
							} catch (Exception e) {
								// Open, write and close failures are logged only. done stays
								// false, so an XmlOutputError is recorded below.
								Log2.error(e);
							}
						}
						else {
							try {
								OutputStream stream = new FileOutputStream(targetFile);
								try {
									done = XmlSerializer.write(writer, stream, indent, encoding);
								} finally {
									stream.close();
								}
							} catch (Exception e) {
								Log2.error(e);
							}
						}
						if (!done)
							this.notifyEvent(new XmlOutputError());
					}
					else
						this.notifyEvent(new XmlOutputError());
					writer.close();

					this.context.finish();
				}
				// The field is nulled in the finally block, so this return value is the caller's
				// only handle on the run's context.
				return this.context;
			} finally {
				this.context = null;
				this.request = null;
				this.writeListener = null;
				// Clearing these makes the next export collect deferred work again instead of
				// running it at once.
				this.flushing = false;
				this.pendingWork.clear();
			}
		} finally {
			BpmnSyntax.resetPrefixes();
		}
		
	}
	
	private void writeDefinitions(DataDocument out, ExportContext context){
		XmlElement definitions = out.createRoot(BpmnSyntax.elements.definitions);
		definitions.setAttribute("id", "Definition");
		definitions.setAttribute("targetNamespace", "http://www.omg.org/bpmn20");
		// With the prefix "bpmn:" set above, the trailing colon is cut off: length 5 minus 1 gives
		// "bpmn", so xmlns:bpmn is declared. An empty prefix or one without a colon makes the BPMN
		// namespace the default one.
		if (BpmnSyntax.bpmnPrefix.length() > 0 && BpmnSyntax.bpmnPrefix.endsWith(":"))
			definitions.setAttribute("xmlns:"+BpmnSyntax.bpmnPrefix.substring(0, BpmnSyntax.bpmnPrefix.length() - ":".length()), "http://www.omg.org/spec/BPMN/20100524/MODEL");
		else
			definitions.setAttribute("xmlns", "http://www.omg.org/spec/BPMN/20100524/MODEL");
		definitions.setAttribute("exporter", EXPORTER_NAME);
		definitions.setAttribute("exporterVersion", EXPORTER_VERSION);
		definitions.setAttribute("xmlns:bpmndi", "http://www.omg.org/spec/BPMN/20100524/DI");
		definitions.setAttribute("xmlns:omgdc", "http://www.omg.org/spec/DD/20100524/DC");
		definitions.setAttribute("xmlns:omgdi", "http://www.omg.org/spec/DD/20100524/DI");
		definitions.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		definitions.setAttribute("xsi:schemaLocation", "http://www.omg.org/spec/BPMN/20100524/MODEL http://www.omg.org/spec/BPMN/20100501/BPMN20.xsd");
		// Converters reach the root through the context, so it must be registered before
		// writeProcesses runs.
		context.setRootElement(definitions);
		this.writeProcesses(definitions);
		
		// Runs only after all processes are written, so deferred references find the converters
		// and stages those processes created. From here on, scheduled work runs at once.
		this.flush();
		if (isInitialized())
		definitions.setAttribute("xmlns:camunda", "http://camunda.org/schema/1.0/bpmn");
		
	}
	
	private void writeProcesses(XmlElement targetDoc) {
		ExportContext imex = this.context;

		// Only the request's single top-level process is grouped.
		Process[] tops = new Process[] {this.request.model.model};
		
		// Maps a process to its first collaboration element, or to its process element when it has
		// none. ids holds the matching XML id.
		Map<Process,XmlElement> collaborationsByMu = new HashMap<Process, XmlElement>();
		Map<Process,String> ids = new HashMap<Process, String>();
		
		
		// Records the collaboration chosen for each group, so the third loop can put pending
		// message flows into it.
		Map<ProcessGroup,XmlElement> processesByLane = new HashMap<ProcessGroup, XmlElement>();
		// PoolGrouper splits the process into groups; a group with an element is exported as a
		// pool with its own participant and process.
		ProcessGroup[] processGroups = new PoolGrouper(tops, imex).getGroups();
		
		// Keeps one collaboration per pool element, so groups sharing a pool share a
		// collaboration.
		Map<ModelElement,XmlElement> processesByPool = new HashMap<ModelElement, XmlElement>();
		
		// a collaboration for each group with a pool or pending message flows
		for (ProcessGroup processGroup : processGroups) {
			// Groups without a pool and without pending message flows get no collaboration and no
			// entry in processesByLane.
			if (processGroup.hasElement() || processGroup.getPendingMessageFlowCount() > 0) {
				XmlElement collaboration = null;
				if (processGroup.hasElement()) {
					collaboration = processesByPool.get(processGroup.getElement());
				}
				if (collaboration == null) {

					// A group without its own collaboration reuses the one already made for its
					// process, so a single process produces at most one collaboration here.
					collaboration = collaborationsByMu.get(processGroup.process);
	
					if (collaboration == null) {
						collaboration = targetDoc.addElement(BpmnSyntax.elements.collaboration);
						// The collaboration id is "collaboration-" plus the sanitized process id.
						// For example, a process id of "1 main" gives "collaboration-_1_main".
						String collaborationId = imex.getCollaborationId(processGroup.process);
						collaboration.setAttribute("id", collaborationId);

						Collection<Process> processes = new HashSet<Process>();
							processes.add(processGroup.process);
							if (processGroup.hasElement()) {
							
						}
						
						for (Process mu : processes) {
							collaborationsByMu.put(mu, collaboration);
							ids.put(mu, collaborationId);
						}
						
					}
					else {
						String collaborationId = ids.get(processGroup.process);
						Collection<Process> processes = new HashSet<Process>();
							processes.add(processGroup.process);
							if (processGroup.hasElement()) {
								
							}
							
							
						for (Process mu : processes) {
							collaborationsByMu.put(mu, collaboration);
							ids.put(mu, collaborationId);
						}
						
					}
					
					if (processGroup.hasElement()) {
						processesByPool.put(processGroup.getElement(), collaboration);
					}
					
				}
				
				processesByLane.put(processGroup, collaboration);
				
				// define participant as well
				if (processGroup.hasElement()) {
					ModelElement pool = processGroup.getElement();
					// The participant's processRef is "process-" plus the pool's element id. The
					// third loop gives the pool's process element exactly that id, which links the
					// two.
					XmlElement participant = collaboration.addElement(BpmnSyntax.elements.participant);
					ElementConverter.writeElementId(participant, pool, this);
					ElementConverter.writeName(participant, pool);
					ElementConverter.writeEmptyName(participant, pool);
					participant.setAttribute("processRef", "process-" + imex.getElementId(pool));
				}
 	
			}
		}
		
		
		// export the flows of all groups
		for (ProcessGroup processGroup : processGroups) {
			// Second pass: all message flows and flows are passed to their converters before any
			// process element exists.
			GraphNode[] flows = processGroup.getMessageFlows();
			for (GraphNode flow : flows) {
				imex.handleElement(flow, this, false);
			}
			flows = processGroup.getFlows();
			for (GraphNode flow : flows) {
				imex.handleElement(flow, this, false);
			}
		}
		
		Collection<String> createdCommands = new HashSet<String>();
		
		/*
		 * Create processes and attach child flow nodes
		 * 
		 * */
		for (int i = 0; i < processGroups.length; i++) {
			ProcessGroup processGroup = processGroups[i];
			Process mu = processGroup.process;

			// Null for groups that got no collaboration in the first loop.
			XmlElement collaboration = processesByLane.get(processGroup);
			GraphNode[] messageFlows = processGroup.getPendingMessageFlows();
			
			for (GraphNode messageFlow : messageFlows) {
				// Pending message flows are drawn into the collaboration, not into the process.
				imex.handleShape(collaboration, messageFlow, null, this, null, null, false);
			}
			
			// Every group gets its own process element, whether or not it has a pool.
			XmlElement process = targetDoc.addElement(BpmnSyntax.elements.process);
			if (!processGroup.hasElement()) {
				// Without a pool, the process id is the sanitized process id without a prefix, the
				// same base as the collaboration id.
				String elementName = imex.getDiagramName(mu);
				process.setAttribute("id",  elementName);
				process.setAttribute("name", mu.getElementName());
				process.setAttribute("isExecutable", true);
				
				// Keeps an existing collaboration mapping; the process element is stored only when
				// the process had no collaboration.
				if (!collaborationsByMu.containsKey(mu)) {
					collaborationsByMu.put(mu, process);
					ids.put(mu, elementName);
				}
			}
			else {
				ModelElement pool = processGroup.getElement();
				String id = "process-"+imex.getElementId(pool);

				process.setAttribute("id", id);

				boolean isExecutable = true;
				
				if (pool.type == ElementType.Pool){
					ModelElement poolElement = pool;
				}				
				process.setAttribute("isExecutable", isExecutable);
				ElementConverter.writeName(process, pool);
				ElementConverter.writeEmptyName(process, pool);
				
				if (!collaborationsByMu.containsKey(mu)) {
					collaborationsByMu.put(mu, process);
					ids.put(mu, id);
				}
			}
			
			// The group's remaining flow nodes are converted, or their diagram refreshed, inside
			// this process element.
			GraphNode[] flows = processGroup.getPendingFlows();
			for (GraphNode flow : flows) {
				imex.handleShape(process, flow, null, this, null, null, false);
	    	}
		}

	}
	

	/**
	 * Follows the attached nodes of a flow element until one of a category 
	 * that may contain it is found.
	 */
	static GraphNode findReachableTarget(GraphNode gateway, ElementCategories categories) {
		// Example: a UserTask has flow category "flowElement", whose allowed containers are
		// process, subProcess and subChoreography. An attached Pool maps to top-level category
		// "process" and is returned. A type with no flow category returns null at once.
		String childCategory = categories.getFlowCategory(gateway.type);
		if (childCategory != null) {
			Collection<String> groupCategories = categories.getChildCategories(childCategory);
			if (groupCategories != null) {
				GraphNode next = null;
				// For a flow, the source node's attachment is tried before the target's. For a
				// plain node, its own attachment is used.
				if (gateway.hasFlowRef()) {
					if (gateway.getSourceNode() != null) {
						next = gateway.getSourceNode().getAttachedNode();
					}
					else if (gateway.getTargetNode() != null) {
						next = gateway.getTargetNode().getAttachedNode();
					}
				}
				else if (gateway.hasNodeRef()) {
					next = gateway.getAttachedNode();
				}
				// Walks the chain of attachments until it finds a node whose top-level category
				// may hold the start node's category. A node without a node ref ends the walk with
				// null.
				while (next != null) {
					if (groupCategories.contains(categories.getTopLevelCategory(next.type)))
						return next;
					if (next.hasNodeRef())
						next = next.getAttachedNode();
					else
						next = null;
				}
			}
		}
		return null;
	}

	
	/*
	 * Work is collected until flush() runs it; after that it runs at once.
	 */

	private boolean flushing = false;
	/**
	 * Filled by the schedule methods before flush and drained by flush. exportTo clears it after
	 * every run.
	 */
	private Collection<ModelVisitor> pendingWork = new ArrayList<ModelVisitor>();
	
	/**
	 * Before flush the visitor is queued; once flushing is set it runs immediately against this
	 * exporter.
	 */
	public void schedule(ModelVisitor visitor) {
		if (this.flushing)
			visitor.accept(this);
		else
			this.pendingWork.add(visitor);
	}

	/**
	 * Wraps the reference in a DeferredElement, which hands it to the context's processRef only if
	 * no converter or stage exists for its id when it runs.
	 */
	public void scheduleElement(ModelElement ref, XmlElement element) {
		DeferredElement action = new DeferredElement(ref, element);
		if (this.flushing)
			action.accept(this);
		else
			this.pendingWork.add(action);
	}
	
	/**
	 * Wraps the reference in a DeferredConnection, which writes a named reference only once the
	 * referenced element has a converter or stage.
	 */
	public void scheduleConnection(XmlElement element, String elementName, ModelElement ref, boolean isContextRef) {
		DeferredConnection action = new DeferredConnection(element, elementName, ref, isContextRef);
		if (this.flushing)
			action.accept(this);
		else
			this.pendingWork.add(action);
	}

	/**
	 * Wraps the reference in a DeferredFlowRef, which writes the referenced element's id as text
	 * under elementName.
	 */
	public void schedulePoolRef(XmlElement element, String elementName, ModelElement ref) {
		DeferredFlowRef action = new DeferredFlowRef(element, elementName, ref);
		if (this.flushing)
			action.accept(this);
		else
			this.pendingWork.add(action);
	}


	public void flush() {
		// Set before draining, so visitors that schedule more work run it at once instead of
		// adding to the list being drained. It stays true until the export ends.
		this.flushing = true;
		int len = this.pendingWork.size();
		ModelVisitor[] arr = new ModelVisitor[len];
		// Iterates over a snapshot array, so the list is not walked while visitors run.
		this.pendingWork.toArray(arr);
		for (int i = 0; i < len; i++) {
			arr[i].accept(this);
		}
	}
	

}
