package common.session;

import java.util.HashMap;
import java.util.Map;

import common.document.DocumentContainer;
import common.document.LoadedDocument;
import common.event.DocumentRequest;
import common.event.LoadCallback;

/**
 * The referenced projects loaded for one open project, by project id. Loads and releases are told
 * to the listeners of its container.
 */
public class DocumentSession {

	private final DocumentContainer container = new DocumentContainer();
	private final Map<String, LoadedDocument> documents = new HashMap<String, LoadedDocument>();

	/**
	 * Loads the project the request names, finding its file with the finder in use.
	 * 
	 * @param shared   whether a document of the session loaded for the same project before is
	 *                 handed out again instead of loading it anew
	 * @param pinned   whether the document stays loaded until the session ends
	 * @param callback told of the document once loaded; null for none
	 * @return the document, or null when no file is found for it
	 */
	public synchronized LoadedDocument load(DocumentRequest request, boolean shared, boolean pinned, LoadCallback callback) {
		String id = request.getKey().getId();
		LoadedDocument document = shared ? documents.get(id) : null;
		if (document == null) {
			document = LoadedDocument.find(request, pinned, callback);
			if (document == null) {
				return null;
			}
			LoadedDocument previous = documents.get(id);
			if (previous == null || !previous.isPinned()) {
				documents.put(id, document);
				if (previous != null) {
					container.fireReleased(previous);
				}
				container.fireLoaded(document);
			}
		}
		if (callback != null) {
			callback.loaded(document);
		}
		return document;
	}

	/**
	 * Lets go of the document loaded for the request's project, unless it is pinned; its disposal
	 * is left to the caller.
	 */
	public synchronized void process(DocumentRequest request) {
		String id = request.getKey().getId();
		LoadedDocument document = documents.get(id);
		if (document != null && !document.isPinned()) {
			documents.remove(id);
			container.fireReleased(document);
		}
	}

	public DocumentContainer getContainer() {
		return container;
	}
}
