package com.vp.selritia.model;

/**
 * A diagram shared with the user: the published diagram's number, name, id in the project
 * (twId), wireframe state, type and project, when it was last changed and by whom, its thumbnail,
 * and the share: who shared it (a user info id) and when, when the user last opened it and how
 * many comments the user made on it. Times are in milliseconds; null when unknown.
 */
public class TWKSelriTiaDiagramSummary {

	private int id;
	private String name;
	private String twId;
	private String wireframeStateId;
	private String type;
	private Long lastModified;
	private String lastModifiedByUserName;
	private String projectTwId;
	private String thumbnailPath;
	private Long lastVisited;
	private Long sharedOn;
	private int sharedBy;
	private int commentsMadeByUser;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastModifiedByUserName(String lastModifiedByUserName) {
		this.lastModifiedByUserName = lastModifiedByUserName;
	}

	public void setProjectTwId(String projectTwId) {
		this.projectTwId = projectTwId;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setLastVisited(Long lastVisited) {
		this.lastVisited = lastVisited;
	}

	public void setSharedOn(Long sharedOn) {
		this.sharedOn = sharedOn;
	}

	public void setSharedBy(int sharedBy) {
		this.sharedBy = sharedBy;
	}

	public void setCommentsMadeByUser(int commentsMadeByUser) {
		this.commentsMadeByUser = commentsMadeByUser;
	}
}
