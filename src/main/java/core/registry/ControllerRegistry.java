package core.registry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import core.controller.DiagramController;

/**
 * The diagram controllers in use, each registered once, from registration until they are
 * unregistered.
 */
public class ControllerRegistry {

	private static final ControllerRegistry INSTANCE = new ControllerRegistry();

	private final Set<DiagramController> controllers = new CopyOnWriteArraySet<DiagramController>();

	public static ControllerRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds the controller; one already registered stays registered once. */
	public void register(DiagramController controller) {
		controllers.add(controller);
	}

	/** Removes the controller; nothing happens when it is not registered. */
	public void unregister(DiagramController controller) {
		controllers.remove(controller);
	}
}
