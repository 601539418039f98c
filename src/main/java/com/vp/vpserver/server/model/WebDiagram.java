/*
 * Holds one stored diagram as a plain bean plus its pages. The pages are kept in ORM_pages, which
 * only private accessors reach. Callers get them through the public pages collection, which is
 * handed the getter rather than the set, along with callbacks that set or clear a page's diagram.
 * Because pages holds the getter, it sees whatever set is installed through setORM_pages.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A web diagram of an organization: diagramId numbers it within its project (projectId 0 for a
 * diagram outside projects), galleryId is its public uuid; status 2 marks a deleted diagram.
 */
public class WebDiagram {

	private int Id;
	private int diagramId;
	private int projectId;
	private String galleryId;
	private String name;
	private String caption;
	private String type;
	private short kind;
	private String keywords;
	private String lang;
	/**
	 * An Integer, so it can be null; the int ids here default to 0.
	 */
	private Integer originalDiagramId;
	private String contentId;
	private int latestRevision;
	private short status;
	private long lastModifiedAt;
	private int orgId;
	/**
	 * Starts as an empty HashSet, so a diagram built with new has a page set before any set is
	 * installed through setORM_pages.
	 */
	private Set<WebDiagramPage> ORM_pages = new HashSet<WebDiagramPage>();

	/**
	 * The callbacks handed to the collection set a page's diagram to this object or to null.
	 */
	public final WebDiagramPageSetCollection pages = new WebDiagramPageSetCollection(this::getORM_pages,
			x -> x.setDiagram(this), x -> x.setDiagram(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(int value) {
		this.diagramId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getGalleryId() {
		return galleryId;
	}

	public void setGalleryId(String value) {
		this.galleryId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String value) {
		this.caption = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public short getKind() {
		return kind;
	}

	public void setKind(short value) {
		this.kind = value;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String value) {
		this.keywords = value;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String value) {
		this.lang = value;
	}

	public Integer getOriginalDiagramId() {
		return originalDiagramId;
	}

	public void setOriginalDiagramId(Integer value) {
		this.originalDiagramId = value;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String value) {
		this.contentId = value;
	}

	public int getLatestRevision() {
		return latestRevision;
	}

	public void setLatestRevision(int value) {
		this.latestRevision = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public long getLastModifiedAt() {
		return lastModifiedAt;
	}

	public void setLastModifiedAt(long value) {
		this.lastModifiedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	/**
	 * Private, so ORM_pages is replaced only through this pair; the set that pages reads changes
	 * with it.
	 */
	private Set<WebDiagramPage> getORM_pages() {
		return ORM_pages;
	}

	private void setORM_pages(Set<WebDiagramPage> value) {
		this.ORM_pages = value;
	}
}
