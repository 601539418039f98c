package com.vp.vpserver.server.model;

import org.orm.PersistentException;

import app.project.InstanceConfig;

public class ScReleaseDAO {

	/**
	 * A new ScRelease of the current organization; nothing is persisted until it is saved.
	 */
	public static ScRelease createScRelease() {
		ScRelease scRelease = new ScRelease();
		scRelease.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return scRelease;
	}

	/**
	 * Always returns true; a failure surfaces as PersistentException.
	 */
	public static boolean save(ScRelease scRelease) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().saveObject(scRelease);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	public static boolean delete(ScRelease scRelease) throws PersistentException {
		try {
			VPServerDesignPersistentManager.instance().deleteObject(scRelease);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}

	/**
	 * Takes the release off the cards and user stories placed in it, then deletes it; those cards
	 * and stories are kept, without a release.
	 */
	public static boolean deleteAndDissociate(ScRelease scRelease) throws PersistentException {
		try {
			ScCardCriteria cardCriteria = new ScCardCriteria();
			cardCriteria.releaseId.eq(scRelease.getId());
			for (ScCard card : cardCriteria.listScCard()) {
				card.setRelease(null);
				ScCardDAO.save(card);
			}
			UxUserStoryCriteria userStoryCriteria = new UxUserStoryCriteria();
			userStoryCriteria.releaseId.eq(scRelease.getId());
			for (UxUserStory userStory : userStoryCriteria.listUxUserStory()) {
				userStory.setRelease(null);
				UxUserStoryDAO.save(userStory);
			}
			return delete(scRelease);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PersistentException(e);
		}
	}
}
