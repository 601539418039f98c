package core.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.loader.DocumentLoaderListener;

/**
 * The listeners of a diagram controller's document events: they are asked for the projects that
 * the controller's open project refers to, and told when it is done with them.
 */
public class EventDispatcher {

	private final List<DocumentLoaderListener> listeners = new CopyOnWriteArrayList<DocumentLoaderListener>();

	public void addListener(DocumentLoaderListener listener) {
		listeners.add(listener);
	}

	/** Lets go of all listeners, when the controller is destroyed. */
	void clear() {
		listeners.clear();
	}
}
