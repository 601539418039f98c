package com.vp.vpserver.client.model.selritia;

import java.io.Serializable;
import java.util.Date;

/**
 * A diagram shared to a user: its publish diagram id, name, VP id (twId), wireframe state id and
 * type, when and by whom it was last modified, the TW id of its project or branch, the path of its
 * thumbnail, when the user last visited it, when and by whom (user id) it was shared, and the
 * number of comments the user made on it.
 */
public class DiagramSummaryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String twId;
	private String wireframeStateId;
	private String type;
	/**
	 * Milliseconds; null when the diagram has no modification time.
	 */
	private Long lastModified;
	private String lastModifiedByUserName;
	private String projectTwId;
	private String thumbnailPath;
	private Date lastVisited;
	private Date sharedOn;
	private int sharedBy;
	private int commentsMadeByUser;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getWireframeStateId() {
		return wireframeStateId;
	}

	public void setWireframeStateId(String wireframeStateId) {
		this.wireframeStateId = wireframeStateId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModifiedByUserName() {
		return lastModifiedByUserName;
	}

	public void setLastModifiedByUserName(String lastModifiedByUserName) {
		this.lastModifiedByUserName = lastModifiedByUserName;
	}

	public String getProjectTwId() {
		return projectTwId;
	}

	public void setProjectTwId(String projectTwId) {
		this.projectTwId = projectTwId;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public Date getLastVisited() {
		return lastVisited;
	}

	public void setLastVisited(Date lastVisited) {
		this.lastVisited = lastVisited;
	}

	public Date getSharedOn() {
		return sharedOn;
	}

	public void setSharedOn(Date sharedOn) {
		this.sharedOn = sharedOn;
	}

	public int getSharedBy() {
		return sharedBy;
	}

	public void setSharedBy(int sharedBy) {
		this.sharedBy = sharedBy;
	}

	public int getCommentsMadeByUser() {
		return commentsMadeByUser;
	}

	public void setCommentsMadeByUser(int commentsMadeByUser) {
		this.commentsMadeByUser = commentsMadeByUser;
	}
}
