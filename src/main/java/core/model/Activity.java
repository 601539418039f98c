package core.model;

/**
 * A process activity (work item) as the activity list hands it to clients: its id and when it
 * was last updated.
 */
public class Activity {

	private String id;
	/** Milliseconds since the epoch. */
	private long lastUpdatedAt;

	public void setId(String id) {
		this.id = id;
	}

	public void setLastUpdatedAt(long lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}
}
