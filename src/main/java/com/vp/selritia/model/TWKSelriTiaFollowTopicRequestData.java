package com.vp.selritia.model;

/**
 * Asks to follow or stop following a topic, for the client's user or for another user.
 */
public class TWKSelriTiaFollowTopicRequestData extends TWKSelritiaRequestData {

	private int topicId;
	private Integer userInfoId;
	private boolean follow;

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	/** The user info id of the user to (un)follow the topic for; null for the client's user. */
	public Integer getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(Integer userInfoId) {
		this.userInfoId = userInfoId;
	}

	/** True to follow, false to stop following. */
	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}
}
