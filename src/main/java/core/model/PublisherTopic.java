package core.model;

/**
 * A discussion topic on a published diagram as the topic list hands it to clients: who opened it,
 * where on the diagram it sits, its title and status, and its contents (the question first, then
 * the replies).
 */
public class PublisherTopic {

	private int authorId;
	private String compositeId;
	private String wireframeStateId;
	/** Milliseconds since the epoch. */
	private long createTime;
	private String modelId;
	private int status;
	private String title;
	private TopicContent[] contents;

	/** The user info id of the author. */
	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public void setCompositeId(String compositeId) {
		this.compositeId = compositeId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContents(TopicContent[] contents) {
		this.contents = contents;
	}
}
