package app.project;

/**
 * Where a model goes when ModelSyncer copies it: its new id and vpId, and for a model of a
 * diagram element, the new id of the diagram it shows on, its name and its model type.
 */
public class ModelEntry {

	private final String id;
	private final String vpId;
	private final String diagramId;
	private final String name;
	private final String modelType;
	private final boolean needsVpId;

	/**
	 * A model (such as a diagram's) whose copy keeps a vpId only when it had one.
	 */
	public ModelEntry(String id, String vpId) {
		this.id = id;
		this.vpId = vpId;
		this.diagramId = null;
		this.name = null;
		this.modelType = null;
		this.needsVpId = false;
	}

	/**
	 * The model of a diagram element, whose copy always gets the element's new vpId.
	 * 
	 * @param diagramId the new id of the diagram, or null
	 * @param name the name a model made anew gets, or null
	 * @param modelType the type a model made anew gets, or null
	 */
	public ModelEntry(String id, String vpId, String diagramId, String name, String modelType) {
		this.id = id;
		this.vpId = vpId;
		this.diagramId = diagramId;
		this.name = name;
		this.modelType = modelType;
		this.needsVpId = true;
	}

	/** The new id of the model. */
	public String getId() {
		return id;
	}

	/** The new vpId of the model. */
	public String getVpId() {
		return vpId;
	}

	public String getDiagramId() {
		return diagramId;
	}

	public String getName() {
		return name;
	}

	public String getModelType() {
		return modelType;
	}

	/** Whether the copy gets the new vpId even when the model had none. */
	public boolean needsVpId() {
		return needsVpId;
	}
}
