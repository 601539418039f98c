package server.file;

/**
 * A file or directory of a project's repository as it stood at one revision of the project (see
 * FileRollback): its id, name, parent and kind, and the content of its revision then.
 */
public class FileRecord {

	private final String id;
	private final String name;
	private final boolean directory;
	private final boolean deleted;
	private final String checksum;
	private final long size;
	private final String pathInServer;
	private final int revision;
	FileRecord parent;

	FileRecord(String id, String name, boolean directory, boolean deleted, String checksum, long size, String pathInServer,
			int revision) {
		this.id = id;
		this.name = name;
		this.directory = directory;
		this.deleted = deleted;
		this.checksum = checksum;
		this.size = size;
		this.pathInServer = pathInServer;
		this.revision = revision;
	}

	/** The file's TW id, the same in every revision. */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** Whether the file had been deleted by then. */
	public boolean isDeleted() {
		return deleted;
	}

	public String getChecksum() {
		return checksum;
	}

	public long getSize() {
		return size;
	}

	/** The name the file's revisions are stored under (see FilePaths). */
	public String getPathInServer() {
		return pathInServer;
	}

	/** The file's own revision at that project revision. */
	public int getRevision() {
		return revision;
	}

	/** The directory holding the file; null at the top or when the directory didn't exist then. */
	public FileRecord getParent() {
		return parent;
	}
}
