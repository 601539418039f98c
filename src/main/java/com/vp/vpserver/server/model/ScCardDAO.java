package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class ScCardDAO {

	/**
	 * A new ScCard of the current organization; nothing is persisted until it is saved.
	 */
	public static ScCard createScCard() {
		ScCard scCard = new ScCard();
		scCard.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return scCard;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(ScCard scCard) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(scCard);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * A plain delete: the caller detaches child cards and user stories first, as
	 * deleteAndDissociate does.
	 */
	public static boolean delete(ScCard scCard) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(scCard);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the card out of its parent's childCards, detaches the child cards that still point at
	 * it (a child already moved to another parent keeps it) and clears the epic of the user stories
	 * under it, then deletes it. Its release and model element are kept.
	 */
	public static boolean deleteAndDissociate(ScCard scCard) throws PersistentException {
		try {
			if (scCard.getParent() != null) {
				scCard.getParent().childCards.remove(scCard);
			}
			for (ScCard child : scCard.childCards.toArray()) {
				if (child.getParent() == scCard) {
					scCard.childCards.remove(child);
				}
			}
			UxUserStoryCriteria criteria = new UxUserStoryCriteria();
			criteria.epicId.eq(scCard.getORMID());
			for (UxUserStory userStory : criteria.listUxUserStory()) {
				userStory.setEpic(null);
				UxUserStoryDAO.save(userStory);
			}
			return delete(scCard);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
