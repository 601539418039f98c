/*
 * Adapts a DocumentSession to the DocumentLoader interface. Loads go to the session with fixed
 * flags, release hands unpinned requests back to the session and disposes documents whose callback
 * is disposable, and shouldReload always answers false.
 */
package app.project;

import common.document.LoadedDocument;
import common.event.DocumentRequest;
import common.event.LoadCallback;
import common.loader.DocumentLoader;
import common.session.DocumentSession;

class ProjectLoadListener implements DocumentLoader
{
	final DocumentSession sessionHandler;
	final ProjectLoader     owner;

	ProjectLoadListener(ProjectLoader owner2, DocumentSession sessionHandler2)
	{
		this.owner = owner2;
		this.sessionHandler = sessionHandler2;
	}

	@Override
	public LoadedDocument loadDocument(DocumentRequest publisherData)
	{
		// Same as loadDocumentWith with no callback.
		return loadDocumentWith(publisherData, null);
	}

	@Override
	public LoadedDocument loadDocumentWith(DocumentRequest publisherData, LoadCallback callbackData)
	{
		// Both flags are fixed here, so every load through this adapter uses the same session
		// options.
		return sessionHandler.load(publisherData, true, false, callbackData);
	}

	@Override
	public void release(DocumentRequest publisherData, LoadedDocument document)
	{
		// A pinned document skips session processing but can still be disposed by the check below;
		// both checks run independently.
		if (publisherData != null && document != null && !document.isPinned())
		{
			sessionHandler.process(publisherData);
		}
		if (document != null && LoadCallback.isDisposable(document.getLoadCallback()))
		{
			document.dispose();
		}
	}

	@Override
	public boolean shouldReload(DocumentRequest publisherData, LoadedDocument document)
	{
		return false;
	}
}
