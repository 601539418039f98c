package common.loader;

import common.document.LoadedDocument;
import common.event.DocumentRequest;
import common.event.LoadCallback;

/**
 * Listens on a controller's events for the referenced projects its open project asks for and is
 * done with, and hands them to a DocumentLoader. A document asked for again is loaded anew when
 * the loader finds it out of date.
 */
public class DocumentLoaderListener {

	private final DocumentLoader loader;

	public DocumentLoaderListener(DocumentLoader loader) {
		this.loader = loader;
	}

	/**
	 * The open project asks for a referenced project.
	 * 
	 * @param current  the document it holds for the request already; null for none
	 * @param callback told of the document once loaded; null for none
	 * @return the document to use; null when it can't be found
	 */
	public LoadedDocument documentRequested(DocumentRequest request, LoadedDocument current, LoadCallback callback) {
		if (current != null && !loader.shouldReload(request, current)) {
			return current;
		}
		if (current != null) {
			loader.release(request, current);
		}
		return callback == null ? loader.loadDocument(request) : loader.loadDocumentWith(request, callback);
	}

	/** The open project is done with the document. */
	public void documentReleased(DocumentRequest request, LoadedDocument document) {
		loader.release(request, document);
	}
}
