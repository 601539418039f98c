package core.log;

/**
 * What was read from the log of one project revision: who committed it, when and with which
 * description and comment, the conflicts it resolved, the records, items and entries it
 * created, updated and deleted, and the error met while reading, if any.
 */
public class LogFile {

	private int revisionId;
	private String userName;
	private String description;
	private String comment;
	private long time;
	private String error;
	private Conflict[] conflicts = new Conflict[0];

	private ChangeEntry[] createdRecords = new ChangeEntry[0];
	private ChangeEntry[] updatedRecords = new ChangeEntry[0];
	private ChangeEntry[] deletedRecords = new ChangeEntry[0];
	private ChangeEntry[] createdItems = new ChangeEntry[0];
	private ChangeEntry[] updatedItems = new ChangeEntry[0];
	private ChangeEntry[] deletedItems = new ChangeEntry[0];
	private ChangeEntry[] createdEntries = new ChangeEntry[0];
	private ChangeEntry[] updatedEntries = new ChangeEntry[0];
	private ChangeEntry[] deletedEntries = new ChangeEntry[0];

	public void setRevisionId(int revisionId) {
		this.revisionId = revisionId;
	}

	/** The user who committed the revision. */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The optional description stored before the content of a plain log. */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/** The commit time in milliseconds. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** A text telling why the log could not be read (completely). */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setConflicts(Conflict[] conflicts) {
		this.conflicts = conflicts;
	}

	public void setCreatedRecords(ChangeEntry[] createdRecords) {
		this.createdRecords = createdRecords;
	}

	public void setUpdatedRecords(ChangeEntry[] updatedRecords) {
		this.updatedRecords = updatedRecords;
	}

	public void setDeletedRecords(ChangeEntry[] deletedRecords) {
		this.deletedRecords = deletedRecords;
	}

	public void setCreatedItems(ChangeEntry[] createdItems) {
		this.createdItems = createdItems;
	}

	public void setUpdatedItems(ChangeEntry[] updatedItems) {
		this.updatedItems = updatedItems;
	}

	public void setDeletedItems(ChangeEntry[] deletedItems) {
		this.deletedItems = deletedItems;
	}

	public void setCreatedEntries(ChangeEntry[] createdEntries) {
		this.createdEntries = createdEntries;
	}

	public void setUpdatedEntries(ChangeEntry[] updatedEntries) {
		this.updatedEntries = updatedEntries;
	}

	public void setDeletedEntries(ChangeEntry[] deletedEntries) {
		this.deletedEntries = deletedEntries;
	}
}
