package common.options;

import core.controller.DiagramController;
import core.service.ProgressCallback;

/**
 * How a project is opened into a controller: whether it is opened for editing and its referenced
 * projects loaded, whether progress is shown (and told to whom), and how it is reloaded when
 * opened again.
 */
public class ProjectOpenOptions {

	private final DiagramController controller;
	private final ProgressCallback progress;
	private boolean editable = true;
	private boolean loadReferences = true;
	private boolean showProgress = true;
	private ReloadOptions reloadOptions = new ReloadOptions();

	/**
	 * @param controller the controller the project is opened into
	 * @param progress   told of the progress of the open; null for none
	 */
	public ProjectOpenOptions(DiagramController controller, ProgressCallback progress) {
		this.controller = controller;
		this.progress = progress;
	}

	public DiagramController getController() {
		return controller;
	}

	public ProgressCallback getProgress() {
		return progress;
	}

	/**
	 * @param editable       whether the project is opened for editing (false: read only)
	 * @param loadReferences whether the projects it refers to are loaded
	 */
	public void setLoadFlags(boolean editable, boolean loadReferences) {
		this.editable = editable;
		this.loadReferences = loadReferences;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isLoadReferences() {
		return loadReferences;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public ReloadOptions getReloadOptions() {
		return reloadOptions;
	}

	public void setReloadOptions(ReloadOptions reloadOptions) {
		this.reloadOptions = reloadOptions;
	}
}
