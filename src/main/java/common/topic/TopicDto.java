package common.topic;

import java.io.Serializable;
import java.util.Date;

/**
 * A discussion topic of a published project as the clients list it: its title, when it was
 * started, its last post and how many posts it has, and the model element it is about.
 */
public class TopicDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private Date createDate;
	private String lastPosterName;
	private String lastPosterEmail;
	private Date lastPostDate;
	private int replyCount;
	private int page;
	private String modelId;

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setLastPosterName(String lastPosterName) {
		this.lastPosterName = lastPosterName;
	}

	public void setLastPosterEmail(String lastPosterEmail) {
		this.lastPosterEmail = lastPosterEmail;
	}

	public void setLastPostDate(Date lastPostDate) {
		this.lastPostDate = lastPostDate;
	}

	/** The number of posts, the opening one included. */
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	/** The page of the topic list the topic is on. */
	public void setPage(int page) {
		this.page = page;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
}
