package bpmn.camunda;

/**
 * Tag names of the BPMN 2.0 process elements the converters write. They carry the "bpmn:" prefix
 * that BpmnExporter declares on the definitions tag for the whole export.
 */
public final class BpmnNames {

	private BpmnNames() {
	}

	public static final String START_EVENT = "bpmn:startEvent";
	/** The end event; EventConverter writes the events that are not start events. */
	public static final String EVENT = "bpmn:endEvent";
	public static final String USER_TASK = "bpmn:userTask";
	public static final String EXCLUSIVE_GATEWAY = "bpmn:exclusiveGateway";
	public static final String PARALLEL_GATEWAY = "bpmn:parallelGateway";
	public static final String SEQUENCE_FLOW = "bpmn:sequenceFlow";
	public static final String CONDITION_EXPRESSION = "bpmn:conditionExpression";
	public static final String TERMINATE_EVENT_DEFINITION = "bpmn:terminateEventDefinition";

	/** Child tags holding the id of an incoming or outgoing sequence flow. */
	public static final String INCOMING = "bpmn:incoming";
	public static final String OUTGOING = "bpmn:outgoing";

	/**
	 * The input/output specification of a flow node: its data inputs, then its data outputs, then
	 * one input set and one output set referring to them by id.
	 */
	public static final String DATA_ASSOCIATIONS = "bpmn:ioSpecification";
	public static final String TARGET_DATA_ASSOCIATION = "bpmn:dataInput";
	public static final String SOURCE_DATA_ASSOCIATION = "bpmn:dataOutput";
	public static final String TARGET_REFS = "bpmn:inputSet";
	public static final String TARGET_REF = "bpmn:dataInputRefs";
	public static final String SOURCE_REFS = "bpmn:outputSet";
	public static final String SOURCE_REF = "bpmn:dataOutputRefs";
}
