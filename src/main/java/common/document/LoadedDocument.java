package common.document;

import java.io.File;

import common.event.DocumentRequest;
import common.event.LoadCallback;
import common.resolve.FileResolvers;
import core.project.ProjectFileProvider;

/**
 * A referenced project loaded for an open project: the file found for its request, by the finder
 * that found it. A pinned document stays loaded in its session until the session closes.
 * Disposing it tells the finder that the file is no longer used.
 */
public class LoadedDocument {

	private final DocumentRequest request;
	private final File file;
	private final ProjectFileProvider provider;
	private final boolean pinned;
	private final LoadCallback loadCallback;
	private boolean disposed;

	LoadedDocument(DocumentRequest request, File file, ProjectFileProvider provider, boolean pinned, LoadCallback loadCallback) {
		this.request = request;
		this.file = file;
		this.provider = provider;
		this.pinned = pinned;
		this.loadCallback = loadCallback;
	}

	public DocumentRequest getRequest() {
		return request;
	}

	public File getFile() {
		return file;
	}

	public boolean isPinned() {
		return pinned;
	}

	/** The callback the document was loaded with; null for none. */
	public LoadCallback getLoadCallback() {
		return loadCallback;
	}

	/** Lets go of the file; later calls do nothing. */
	public synchronized void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		if (provider != null) {
			provider.release(request.getKey());
		}
	}

	/**
	 * Finds the file of the request with the finder in use.
	 * 
	 * @return the document, or null when no file is found
	 */
	public static LoadedDocument find(DocumentRequest request, boolean pinned, LoadCallback callback) {
		ProjectFileProvider provider = FileResolvers.getResolver();
		String path = provider == null ? null : provider.getFilePath(request.getKey());
		if (path == null) {
			return null;
		}
		return new LoadedDocument(request, new File(path), provider, pinned, callback);
	}
}
