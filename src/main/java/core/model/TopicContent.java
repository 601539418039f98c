package core.model;

/**
 * One post of a discussion topic: its author, text and time.
 */
public class TopicContent {

	private int authorId;
	private String content;
	/** Milliseconds since the epoch. */
	private long postTime;

	/** The user info id of the author. */
	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}
}
