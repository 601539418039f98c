package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScRelease;
import com.vp.vpserver.server.model.ScReleaseCriteria;

import javax.ws.rs.BadRequestException;

import org.orm.PersistentException;

/**
 * A change to one object (a card or a release) that an update or create of the story map applies
 * inside its transaction, with an optional step after the commit.
 */
public abstract class ScUpdateDelegate<T> {

	/**
	 * Changes the object; it is saved after this returns, in the same transaction.
	 */
	public abstract void perform(T object) throws PersistentException;

	/**
	 * Runs after the transaction is committed; nothing by default.
	 */
	public void postCommit(T object) throws PersistentException {
	}

	/**
	 * Puts the card, as a card of the given type, into the release releaseId (null: none) and
	 * gives it the list index that places it before the card beforeId (null: at the end) among
	 * the cards under parentId (null: the top level); see ScStoryMapResource.calculateCardIndex.
	 * The card's parent is left to the caller.
	 *
	 * @throws BadRequestException when the project has no such release
	 */
	protected void setCardIndex(ScCard card, short cardType, Integer parentId, Integer releaseId, Integer beforeId)
			throws PersistentException {
		ScRelease release = null;
		if (releaseId != null) {
			ScReleaseCriteria criteria = new ScReleaseCriteria();
			criteria.releaseId.eq(releaseId);
			criteria.projectId.eq(card.getProjectId());
			release = criteria.uniqueScRelease();
			if (release == null) {
				throw new BadRequestException("Release #" + releaseId + " not found.");
			}
		}
		card.setRelease(release);
		card.setListIndex(ScStoryMapResource.calculateCardIndex(card.getProjectId(), cardType, parentId, beforeId, release));
	}
}
