package common.document;

/**
 * Told of the documents a session loads and lets go.
 */
public interface DocumentListener {

	void documentLoaded(LoadedDocument document);

	void documentReleased(LoadedDocument document);
}
