package lib.io;

/**
 * One revision of a project's history: its number, the user who committed it, when, and the
 * commit comment.
 */
public class RevisionEntry {

	private final int revision;
	private final String user;
	private final long time;
	private final String comment;

	public RevisionEntry(int revision, String user, long time, String comment) {
		this.revision = revision;
		this.user = user;
		this.time = time;
		this.comment = comment;
	}

	public int getRevision() {
		return revision;
	}

	public String getUser() {
		return user;
	}

	/** The commit time in milliseconds. */
	public long getTime() {
		return time;
	}

	public String getComment() {
		return comment;
	}
}
