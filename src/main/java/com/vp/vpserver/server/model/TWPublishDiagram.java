/*
 * Holds one published diagram: its scalar columns, its owning project and branch, and two child
 * sets, the shares and the layers. Each child set lives in a private HashSet that the public
 * shared and layers collections reach through a getter, and their callbacks keep each child's
 * publishDiagram pointing at this diagram. orgId must equal the current organization for
 * TWPublishDiagramCriteria to return the row; TWPublishDiagramDAO.createTWPublishDiagram sets it,
 * but a diagram built with new does not get it.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * A diagram published to SelriTia from a project (trunk) or from one of its branches;
 * diagramId is its id within the organization, shown in links and thumbnails.
 */
public class TWPublishDiagram {

	private int Id;
	private int diagramId;
	private String name;
	private String vpId;
	private String vpWireframeStateId;
	private String type;
	private Timestamp lastModifiedAt;
	private String lastModifiedByUserName;
	private int shareLayerOption;
	private int orgId;
	/**
	 * project and branch are independent fields, and TWPublishDiagramCriteria can filter on either
	 * one by its Id.
	 */
	private TWProject project;
	private TWBranch branch;
	/**
	 * Both sets start empty, so the collections below work on a new, unsaved diagram.
	 */
	private Set<TWPublishSharedDiagram> ORM_shared = new HashSet<TWPublishSharedDiagram>();
	private Set<TWPublishDiagramLayer> ORM_layers = new HashSet<TWPublishDiagramLayer>();

	/**
	 * The supplier is a getter reference rather than the set itself, so if setORM_shared swaps in
	 * another set, the collection still reads the current one. The link callback points a share at
	 * this diagram, and the unlink callback clears that reference.
	 */
	public final TWPublishSharedDiagramSetCollection shared = new TWPublishSharedDiagramSetCollection(
			this::getORM_shared, diagram -> diagram.setPublishDiagram(this),
			diagram -> diagram.setPublishDiagram(null));
	public final TWPublishDiagramLayerSetCollection layers = new TWPublishDiagramLayerSetCollection(
			this::getORM_layers, layer -> layer.setPublishDiagram(this),
			layer -> layer.setPublishDiagram(null));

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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getVpWireframeStateId() {
		return vpWireframeStateId;
	}

	public void setVpWireframeStateId(String value) {
		this.vpWireframeStateId = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public Timestamp getLastModifiedAt() {
		return lastModifiedAt;
	}

	public void setLastModifiedAt(Timestamp value) {
		this.lastModifiedAt = value;
	}

	public String getLastModifiedByUserName() {
		return lastModifiedByUserName;
	}

	public void setLastModifiedByUserName(String value) {
		this.lastModifiedByUserName = value;
	}

	public int getShareLayerOption() {
		return shareLayerOption;
	}

	public void setShareLayerOption(int value) {
		this.shareLayerOption = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWProject getProject() {
		return project;
	}

	public void setProject(TWProject value) {
		this.project = value;
	}

	public TWBranch getBranch() {
		return branch;
	}

	public void setBranch(TWBranch value) {
		this.branch = value;
	}

	private Set<TWPublishSharedDiagram> getORM_shared() {
		return ORM_shared;
	}

	private void setORM_shared(Set<TWPublishSharedDiagram> value) {
		this.ORM_shared = value;
	}

	private Set<TWPublishDiagramLayer> getORM_layers() {
		return ORM_layers;
	}

	private void setORM_layers(Set<TWPublishDiagramLayer> value) {
		this.ORM_layers = value;
	}
}
