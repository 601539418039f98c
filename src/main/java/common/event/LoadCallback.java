package common.event;

import common.document.LoadedDocument;

/**
 * Told when a document requested with it has been loaded. A document handed to a callback may
 * still be used by it, so releasing the document leaves its disposal to the callback; a document
 * loaded without one is disposed when released.
 */
public interface LoadCallback {

	void loaded(LoadedDocument document);

	/** Whether a document loaded with this callback is disposed when released: only without one. */
	static boolean isDisposable(LoadCallback callback) {
		return callback == null;
	}
}
