package com.vp.selritia.model;

/**
 * Names a topic (to open it or reply to it, with the reply's text) or one post of a topic (to
 * attach the uploaded file to it).
 */
public class TWKSelriTiaTopicRequestData extends TWKSelritiaRequestData {

	private int topicId;
	private int topicContentId;
	private String content;

	public int getTopicId() {
		return topicId;
	}

	public int getTopicContentId() {
		return topicContentId;
	}

	public String getContent() {
		return content;
	}
}
