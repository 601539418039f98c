package common.topic;

import java.io.Serializable;
import java.util.Date;

/**
 * One post of a discussion topic as the clients show it: its author, when it was posted, its text,
 * the post it replies to (null for none) and the size of the file attached to it (0 for none).
 */
public class TopicContentDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String authorName;
	private String authorEmail;
	private Date postDate;
	private String content;
	private Integer replyToId;
	private long attachmentSize;

	public void setId(int id) {
		this.id = id;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setReplyToId(Integer replyToId) {
		this.replyToId = replyToId;
	}

	public void setAttachmentSize(long attachmentSize) {
		this.attachmentSize = attachmentSize;
	}
}
