/*
 * Queues file operations against a base directory and runs them in the order they were added when
 * execute is called. Deletes are queued with code 1 and every copy with code 2. bytesDone and
 * bytesTotal are plain fields that this class only stores and returns.
 */
package app.project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Execute a list of file operations and hold progress in bytes done and total.
 */
public class FileOperationBatch {

	private List<FileOperation> entries = new ArrayList<FileOperation>();
	private File baseDir;
	private long bytesDone;
	private long bytesTotal;
	
	public FileOperationBatch(File baseDir) {
		this.baseDir = baseDir;
	}
	
	public void addDelete(File entry) {
		entries.add(new FileOperation(1, entry, null));
	}
	
	public void addCopyByParent(File entry) {
		entries.add(new FileOperation(2, entry,
						  new File(baseDir, entry.getParentFile().getName() + "/" + entry.getName())));
	}
	
	public void addCopyToFilesDir(File entry) {
		entries.add(new FileOperation(2, entry,
						  new File(baseDir, "files/" + entry.getParentFile().getName() + "/" + entry.getName())));
	}

	public void addCopyTo(File entry, File newEntry) {
		entries.add(new FileOperation(2, entry, newEntry));
	}

	public long getBytesDone() {
		return bytesDone;
	}
	
	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
	}
	
	public long getBytesTotal() {
		return bytesTotal;
	}
	
	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}
	
	public void execute() {
		for (FileOperation e : entries) {
			e.perform();
		}
	}
}
