package common.notify;

import common.document.DocumentListener;
import common.document.LoadedDocument;

/**
 * Tells a project's model of the referenced projects loaded for it and let go, when the model
 * listens for them (is a DocumentListener). Disposed, it tells nothing more.
 */
public class ChangeNotifier implements DocumentListener {

	private volatile DocumentListener model;

	/** @param model the model of the open project */
	public ChangeNotifier(Object model) {
		this.model = model instanceof DocumentListener ? (DocumentListener) model : null;
	}

	@Override
	public void documentLoaded(LoadedDocument document) {
		DocumentListener m = model;
		if (m != null) {
			m.documentLoaded(document);
		}
	}

	@Override
	public void documentReleased(LoadedDocument document) {
		DocumentListener m = model;
		if (m != null) {
			m.documentReleased(document);
		}
	}

	public void dispose() {
		model = null;
	}
}
