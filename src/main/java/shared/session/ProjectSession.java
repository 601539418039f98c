package shared.session;

/**
 * An open revision of a project: its model and the index of its diagrams, against which the nodes
 * of a repository tree are resolved.
 */
public class ProjectSession {

	private final ProjectModel model = new ProjectModel();
	private final DiagramIndex diagramIndex = new DiagramIndex();

	public ProjectModel getModel() {
		return model;
	}

	public DiagramIndex getDiagramIndex() {
		return diagramIndex;
	}
}
