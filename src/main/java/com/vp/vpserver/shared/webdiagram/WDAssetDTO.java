/*
 * Carries one asset's values between server and client as a mutable bean, one getter and setter
 * per field, with no checks or derived values. WDCreateAssetDTO adds a download URL to it, and
 * WDUpdateAssetDTO overrides setParentId to record that a parent was given, even a null one.
 */
package com.vp.vpserver.shared.webdiagram;

/**
 * An asset of the web diagram editor: its id, name, description, type and content type, its size,
 * creation and modification times (milliseconds), whether it is public, its source and source id,
 * its parent folder, and its content and thumbnail in Base64.
 */
public class WDAssetDTO {

	private String id;
	private String name;
	private String description;
	private String type;
	/**
	 * Boxed, so it can be null; the two times below are primitives and read 0 when never set.
	 */
	private Long size;
	private long lastModified;
	private long createAt;
	private String contentType;
	/**
	 * Boxed like size, so null stays distinct from false.
	 */
	private Boolean isPublic;
	private String source;
	private String sourceId;
	private String parentId;
	private String content;
	private String thumbnail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getCreateAt() {
		return createAt;
	}

	public void setCreateAt(long createAt) {
		this.createAt = createAt;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(Boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getParentId() {
		return parentId;
	}

	/**
	 * WDUpdateAssetDTO overrides this to mark the parent as given, so a parent assigned other than
	 * through this setter is not marked.
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
