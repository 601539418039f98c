package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.orm.util.ORMSet;

/**
 * One post of a topic: its body (isReply false; a topic may hold several, ordered by
 * markIndex) or a reply. topicContentId is its id within the organization, which also names its
 * attachment files.
 */
public class TWPublisherTopicContent {

	private int Id;
	private int topicContentId;
	private String content;
	private boolean isReply;
	private int markIndex;
	private Timestamp postDate;
	private int orgId;
	private VPUser author;
	private TWPublisherTopic replyToTopic;
	private Set<TWPublisherAttachment> ORM_Attachments = new HashSet<TWPublisherAttachment>();

	/** The files attached to the post; an attachment knows nothing of its post. */
	public final ORMSet<TWPublisherAttachment> attachments = new ORMSet<TWPublisherAttachment>(this::getORM_Attachments,
			attachment -> {
			}, attachment -> {
			});

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTopicContentId() {
		return topicContentId;
	}

	public void setTopicContentId(int value) {
		this.topicContentId = value;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}

	public boolean getIsReply() {
		return isReply;
	}

	public void setIsReply(boolean value) {
		this.isReply = value;
	}

	public int getMarkIndex() {
		return markIndex;
	}

	public void setMarkIndex(int value) {
		this.markIndex = value;
	}

	public Timestamp getPostDate() {
		return postDate;
	}

	public void setPostDate(Timestamp value) {
		this.postDate = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUser getAuthor() {
		return author;
	}

	public void setAuthor(VPUser value) {
		this.author = value;
	}

	public TWPublisherTopic getReplyToTopic() {
		return replyToTopic;
	}

	public void setReplyToTopic(TWPublisherTopic value) {
		this.replyToTopic = value;
	}

	private Set<TWPublisherAttachment> getORM_Attachments() {
		return ORM_Attachments;
	}

	private void setORM_Attachments(Set<TWPublisherAttachment> value) {
		this.ORM_Attachments = value;
	}
}
