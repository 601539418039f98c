package app.project;

import java.io.File;

import lib.io.FileCopier;

/**
 * One step of a {@link FileOperationBatch}: deleting a file or folder (kind 1), or copying one to
 * a new place (kind 2).
 */
public class FileOperation {

	private final int kind;
	private final File entry;
	private final File target;

	/**
	 * @param kind 1 to delete entry, 2 to copy entry to target
	 * @param entry the file or folder the operation works on
	 * @param target where a copy goes; null for a delete
	 */
	public FileOperation(int kind, File entry, File target) {
		this.kind = kind;
		this.entry = entry;
		this.target = target;
	}

	/**
	 * Carries the operation out. A folder is deleted or copied with everything below it; missing
	 * parent folders of the target are created. Failures are logged, not thrown.
	 * 
	 * @return whether the operation succeeded
	 */
	public boolean perform() {
		switch (kind) {
		case 1:
			return FileCopier.delete(entry);
		case 2:
			return FileCopier.copyFile(entry, target);
		default:
			throw new IllegalStateException("Unknown file operation " + kind);
		}
	}
}
