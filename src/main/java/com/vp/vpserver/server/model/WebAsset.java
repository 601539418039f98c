/*
 * Holds one stored asset as a plain bean. Every field has a get and set pair with no checks, so
 * values, null strings and blobs included, are kept exactly as given.
 */
package com.vp.vpserver.server.model;

import java.sql.Blob;

/**
 * An uploaded asset (image, document, book, folder...) of an organization. parentId is the assetId
 * of the folder holding it; source and sourceId tell where it came from; times are milliseconds.
 */
public class WebAsset {

	/**
	 * Id is the numeric row key; assetId is the separate string key that other assets refer to
	 * through parentId.
	 */
	private int Id;
	private String assetId;
	private String parentId;
	private String name;
	private String description;
	private String type;
	private String contentType;
	private boolean isPublic;
	private long createAt;
	private long lastModified;
	/**
	 * A long, so sizes beyond the int range fit; nothing here checks it against the content blob.
	 */
	private long size;
	private String source;
	private String sourceId;
	private String hash;
	/**
	 * java.sql.Blob handles rather than byte arrays; under JDBC a Blob is valid only for the
	 * transaction that produced it, so read its bytes before that ends.
	 */
	private Blob thumbnail;
	private Blob content;
	/**
	 * Set by WebAssetDAO.createWebAsset and matched by WebAssetCriteria against the current
	 * organization.
	 */
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String value) {
		this.assetId = value;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String value) {
		this.parentId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String value) {
		this.contentType = value;
	}

	/**
	 * The getter for isPublic is named getIsPublic, with get rather than is.
	 */
	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean value) {
		this.isPublic = value;
	}

	public long getCreateAt() {
		return createAt;
	}

	public void setCreateAt(long value) {
		this.createAt = value;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long value) {
		this.lastModified = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String value) {
		this.sourceId = value;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String value) {
		this.hash = value;
	}

	public Blob getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Blob value) {
		this.thumbnail = value;
	}

	public Blob getContent() {
		return content;
	}

	public void setContent(Blob value) {
		this.content = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
