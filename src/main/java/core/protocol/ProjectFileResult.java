package core.protocol;

import java.io.File;

/**
 * A project file handed out for one request (such as the project file of a revision, copied
 * out of the repository). The file belongs to the result: {@link #release()} deletes it once the
 * request is done with it.
 */
public class ProjectFileResult {

	private final File file;

	/** @param file the file handed out; may be null when there is none */
	public ProjectFileResult(File file) {
		this.file = file;
	}

	/** The file; null when there is none. */
	public File getFile() {
		return file;
	}

	/** Deletes the file if it is still there. May be called more than once. */
	public void release() {
		if (file != null && file.isFile())
			file.delete();
	}
}
