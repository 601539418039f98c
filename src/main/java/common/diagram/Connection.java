package common.diagram;

/**
 * A connector of a diagram. Source and target are the shapes at its ends; sourceRef and targetRef,
 * when the XML names them, are the shapes it stands for and take precedence over the ends.
 */
public class Connection {

	private final String id;
	private final String vpId;
	private final String type;
	private final String name;
	private FlowNode2 source;
	private FlowNode2 target;
	private FlowNode2 sourceRef;
	private FlowNode2 targetRef;

	/** Any value may be null. */
	public Connection(String id, String vpId, String type, String name) {
		this.id = id;
		this.vpId = vpId;
		this.type = type;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getVpId() {
		return vpId;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public FlowNode2 getSource() {
		return source;
	}

	public void setSource(FlowNode2 source) {
		this.source = source;
	}

	public FlowNode2 getTarget() {
		return target;
	}

	public void setTarget(FlowNode2 target) {
		this.target = target;
	}

	public FlowNode2 getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(FlowNode2 sourceRef) {
		this.sourceRef = sourceRef;
	}

	public FlowNode2 getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(FlowNode2 targetRef) {
		this.targetRef = targetRef;
	}
}
