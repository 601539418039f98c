package core.project;

/**
 * A project key that also names the root model selected in the referenced project.
 */
public class RootedProjectKey extends ProjectKey {

	private final Integer selectedRootModelId;

	public RootedProjectKey(String id, String descriptor, Integer selectedRootModelId) {
		super(id, descriptor);
		this.selectedRootModelId = selectedRootModelId;
	}

	/** The selected root model; null when none is selected. */
	public Integer getSelectedRootModelId() {
		return selectedRootModelId;
	}
}
