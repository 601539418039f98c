package common.tracking;

import java.util.ArrayList;
import java.util.List;

import common.document.DocumentListener;
import common.document.LoadedDocument;
import core.log.Log2;

/**
 * Tells the platform's services that listen for documents (are DocumentListeners) of the
 * documents a session loads and lets go. A failing service is logged and the others are still
 * told. Shut down, it tells nothing more.
 */
public class SessionTracker implements DocumentListener {

	private final List<DocumentListener> listeners = new ArrayList<DocumentListener>();

	/** @param services the services of the platform; those that are no DocumentListener are left out */
	public SessionTracker(List<Object> services) {
		for (Object service : services) {
			if (service instanceof DocumentListener) {
				listeners.add((DocumentListener) service);
			}
		}
	}

	@Override
	public synchronized void documentLoaded(LoadedDocument document) {
		for (DocumentListener listener : listeners) {
			try {
				listener.documentLoaded(document);
			} catch (RuntimeException e) {
				Log2.error(e);
			}
		}
	}

	@Override
	public synchronized void documentReleased(LoadedDocument document) {
		for (DocumentListener listener : listeners) {
			try {
				listener.documentReleased(document);
			} catch (RuntimeException e) {
				Log2.error(e);
			}
		}
	}

	public synchronized void shutdown() {
		listeners.clear();
	}
}
