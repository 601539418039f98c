/*
 * Holds one viewer row with its organization, user, project and branch links, plus two sets of
 * shared diagrams and shared models. Each set is kept in a private field queried as
 * ORM_sharedDiagrams or ORM_sharedModels, with private accessors. Callers work through the public
 * collection wrappers, whose link and unlink callbacks point each item's sharedTo at this viewer
 * or clear it.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * A user who may view what a project or branch publishes to SelriTia without being a member;
 * with neither project nor branch it holds the user's private shares. A viewer invited by code
 * counts once acceptInviteAt is set.
 */
public class TWPublisherViewer {

	private int Id;
	private String inviteCode;
	private Timestamp acceptInviteAt;
	private int orgId;
	private VPUser user;
	private TWProject project;
	private TWBranch branch;
	/**
	 * Starts as an empty HashSet, so a viewer that has not been saved still has a non-null set;
	 * setORM_sharedDiagrams can replace the whole set.
	 */
	private Set<TWPublishSharedDiagram> ORM_sharedDiagrams = new HashSet<TWPublishSharedDiagram>();
	private Set<TWPublishSharedModel> ORM_sharedModels = new HashSet<TWPublishSharedModel>();

	/**
	 * The wrapper gets the getter as a method reference, not the field value, so it keeps seeing
	 * the current set even after setORM_sharedDiagrams replaces it.
	 */
	public final TWPublishSharedDiagramSetCollection sharedDiagrams = new TWPublishSharedDiagramSetCollection(
			this::getORM_sharedDiagrams, diagram -> diagram.setSharedTo(this),
			diagram -> diagram.setSharedTo(null));
	/**
	 * Models follow the same pattern: linking sets the model's sharedTo to this viewer and
	 * unlinking sets it to null, which matches what TWPublisherViewerDAO.deleteAndDissociate does
	 * by hand.
	 */
	public final TWPublishSharedModelSetCollection sharedModels = new TWPublishSharedModelSetCollection(
			this::getORM_sharedModels, model -> model.setSharedTo(this),
			model -> model.setSharedTo(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String value) {
		this.inviteCode = value;
	}

	public Timestamp getAcceptInviteAt() {
		return acceptInviteAt;
	}

	public void setAcceptInviteAt(Timestamp value) {
		this.acceptInviteAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public VPUser getUser() {
		return user;
	}

	public void setUser(VPUser value) {
		this.user = value;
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

	private Set<TWPublishSharedDiagram> getORM_sharedDiagrams() {
		return ORM_sharedDiagrams;
	}

	private void setORM_sharedDiagrams(Set<TWPublishSharedDiagram> value) {
		this.ORM_sharedDiagrams = value;
	}

	private Set<TWPublishSharedModel> getORM_sharedModels() {
		return ORM_sharedModels;
	}

	private void setORM_sharedModels(Set<TWPublishSharedModel> value) {
		this.ORM_sharedModels = value;
	}
}
