package core.controller;

import java.io.File;
import java.io.UncheckedIOException;

import common.error.LoadException;
import common.options.ProjectOpenOptions;
import common.project.ProjectOpenTask;
import core.model.ModelFile;

/**
 * Holds one project opened from its file (core.model.ModelFile) for the diagram work of the
 * server: opening it through {@link #createOpenTask}, the events of the documents it refers to,
 * and the user stories its diagrams look up. A destroyed controller opens nothing more.
 */
public class DiagramController {

	private final boolean editable;
	private final boolean closePrevious;
	private final EventDispatcher eventDispatcher = new EventDispatcher();
	private UserStoryProvider userStoryProvider;
	private ModelFile model;
	private boolean destroyed;

	/**
	 * @param editable whether projects are opened for editing when an open is given no options
	 * @param closePrevious whether an open closes the project held before, rather than leaving it
	 *        to whoever still reads it
	 */
	public DiagramController(boolean editable, boolean closePrevious) {
		this.editable = editable;
		this.closePrevious = closePrevious;
	}

	/**
	 * Whether the controller takes part in the server's registry of controllers
	 * (core.registry.ControllerRegistry); a plain controller does not.
	 */
	public boolean isEnabled() {
		return false;
	}

	/** Sets who looks up the user stories that the diagrams refer to. */
	public synchronized void setUserStoryProvider(UserStoryProvider provider) {
		this.userStoryProvider = provider;
	}

	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	/** @return the model of the open project; null before an open and after destroy */
	public synchronized ModelFile getModel() {
		return model;
	}

	/**
	 * Prepares the opening of a project file into this controller; the project opened replaces
	 * the one held before (see the constructor for whether that one is closed). The file is read whole on every open, so the reload options have
	 * nothing to add, and progress is not told. Project files name no projects they refer to, so
	 * there are none to load.
	 *
	 * @param options whether the project is opened for editing; null for the controller's own
	 * @param createIfMissing whether a missing file opens as an empty project
	 * @param onOpened run once the project is open; null for nothing
	 */
	public ProjectOpenTask createOpenTask(File file, ProjectOpenOptions options, boolean createIfMissing, Runnable onOpened) {
		boolean edit = options == null ? editable : options.isEditable();
		return () -> {
			if (!createIfMissing && !file.isFile())
				throw new LoadException("No project file " + file.getAbsolutePath());
			ModelFile opened;
			try {
				opened = ModelFile.open(file, !edit, createIfMissing);
			} catch (UncheckedIOException e) {
				throw new LoadException("Cannot open the project file " + file.getAbsolutePath(), e);
			}
			ModelFile previous;
			synchronized (this) {
				if (destroyed) {
					opened.close();
					throw new LoadException("The controller was destroyed");
				}
				previous = model;
				model = opened;
			}
			if (previous != null && closePrevious)
				previous.close();
			if (onOpened != null)
				onOpened.run();
		};
	}

	/**
	 * Lets go of the controller's project, listeners and user story provider; nothing happens for
	 * null or a controller destroyed before.
	 */
	public static void destroy(DiagramController controller) {
		if (controller == null)
			return;
		ModelFile open;
		synchronized (controller) {
			if (controller.destroyed)
				return;
			controller.destroyed = true;
			open = controller.model;
			controller.model = null;
			controller.userStoryProvider = null;
		}
		controller.eventDispatcher.clear();
		if (open != null)
			open.close();
	}
}
