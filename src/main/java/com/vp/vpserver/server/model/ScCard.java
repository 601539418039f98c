/*
 * Persistent story map card that forms a tree through parent and childCards and points to an
 * ScRelease and to the ScModelElement it was sent from. childCards is an ORMSet over the private
 * ORM_childCards set. Its callbacks set a member's parent to this card or to null.
 * ScCardDAO.createScCard fills orgId, and ScCardDAO.deleteAndDissociate uses parent and childCards
 * to detach a card before deleting it.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A card of a project's story map: an activity (cardType 1), a user task (2) under an activity, or
 * an epic (3) under a user task, ordered by listIndex among its siblings. cardId is its id within the
 * organization; getORMID() gives the row id.
 */
public class ScCard {

	private int Id;
	private int cardId;
	private int projectId;
	private String name;
	private short cardType;
	private int status;
	private int listIndex;
	private boolean defaultCard;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private String description;
	private int orgId;
	/**
	 * A top-level card has parent null, which deleteAndDissociate checks before touching the
	 * parent's childCards.
	 */
	private ScCard parent;
	private ScRelease release;
	/**
	 * sendFrom can be joined through ScCardCriteria.createSendFromCriteria, or compared by row id
	 * through sendFromId.
	 */
	private ScModelElement sendFrom;
	/**
	 * Starts empty, so a new card's childCards reads an empty set rather than null.
	 */
	private Set<ScCard> ORM_childCards = new HashSet<ScCard>();

	/**
	 * The callbacks touch only the child's parent field and leave this card's own parent alone.
	 * The method reference reads ORM_childCards on each call, so a set replaced through
	 * setORM_childCards is what the collection sees.
	 */
	public final ScCardSetCollection childCards = new ScCardSetCollection(
			this::getORM_childCards, card -> card.setParent(this), card -> card.setParent(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int value) {
		this.cardId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public short getCardType() {
		return cardType;
	}

	public void setCardType(short value) {
		this.cardType = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public int getListIndex() {
		return listIndex;
	}

	public void setListIndex(int value) {
		this.listIndex = value;
	}

	public boolean getDefaultCard() {
		return defaultCard;
	}

	public void setDefaultCard(boolean value) {
		this.defaultCard = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getBaggageId() {
		return baggageId;
	}

	public void setBaggageId(String value) {
		this.baggageId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public ScCard getParent() {
		return parent;
	}

	public void setParent(ScCard value) {
		this.parent = value;
	}

	public ScRelease getRelease() {
		return release;
	}

	public void setRelease(ScRelease value) {
		this.release = value;
	}

	public ScModelElement getSendFrom() {
		return sendFrom;
	}

	public void setSendFrom(ScModelElement value) {
		this.sendFrom = value;
	}

	/**
	 * The row id, the value that UxUserStoryCriteria.epicId and ScCardCriteria.parentId compare.
	 */
	public int getORMID() {
		return getId();
	}

	private Set<ScCard> getORM_childCards() {
		return ORM_childCards;
	}

	private void setORM_childCards(Set<ScCard> value) {
		this.ORM_childCards = value;
	}
}
