package common.document;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.notify.ChangeNotifier;
import common.tracking.SessionTracker;

/**
 * Holds the listeners of a document session, the model's notifier and the services' tracker,
 * and tells them of each document the session loads and lets go.
 */
public class DocumentContainer {

	private final List<DocumentListener> listeners = new CopyOnWriteArrayList<DocumentListener>();

	public void addNotifier(ChangeNotifier notifier) {
		listeners.add(notifier);
	}

	public void addTracker(SessionTracker tracker) {
		listeners.add(tracker);
	}

	public void fireLoaded(LoadedDocument document) {
		for (DocumentListener listener : listeners) {
			listener.documentLoaded(document);
		}
	}

	public void fireReleased(LoadedDocument document) {
		for (DocumentListener listener : listeners) {
			listener.documentReleased(document);
		}
	}
}
