package common.loader;

import common.document.LoadedDocument;
import common.event.DocumentRequest;
import common.event.LoadCallback;

/**
 * Loads the projects an open project refers to, when the open project asks for them, and lets
 * them go when it is done with them.
 */
public interface DocumentLoader {

	/** @return the loaded document; null when it can't be found */
	LoadedDocument loadDocument(DocumentRequest request);

	/**
	 * @param callback told of the document once loaded; null for none
	 * @return the loaded document; null when it can't be found
	 */
	LoadedDocument loadDocumentWith(DocumentRequest request, LoadCallback callback);

	/** The document loaded for the request is no longer used. */
	void release(DocumentRequest request, LoadedDocument document);

	/** Whether the document loaded for the request is out of date and must be loaded again. */
	boolean shouldReload(DocumentRequest request, LoadedDocument document);
}
