package com.vp.vpserver.shared.scrum;

/**
 * The story map of a scrum project: its releases and its cards (activities, user tasks and epics),
 * each in list order, and the user stories of the tags that the map is filtered by (all when it
 * is not), in list order. Cards and user stories come as the story map notices give them: with
 * their card type and the ids of the card they sit under and of their release.
 */
public class ScStoryMapDTO {

	private ScReleaseDTO[] releases;
	private Entry[] cards;
	private Entry[] userStories;

	public ScReleaseDTO[] getReleases() {
		return releases;
	}

	public void setReleases(ScReleaseDTO[] releases) {
		this.releases = releases;
	}

	public Entry[] getCards() {
		return cards;
	}

	public void setCards(Entry[] cards) {
		this.cards = cards;
	}

	public Entry[] getUserStories() {
		return userStories;
	}

	public void setUserStories(Entry[] userStories) {
		this.userStories = userStories;
	}

	/**
	 * A card (ScCardDTO) or a user story (ScEpicDTO) of the map: its card type (1 activity, 2 user
	 * task, 3 epic or user story), the card id of its parent and its release id (null for none).
	 */
	public static class Entry {

		private short cardType;
		private Object card;
		private Integer parentId;
		private Integer releaseId;

		public Entry() {
		}

		public Entry(short cardType, Object card, Integer parentId, Integer releaseId) {
			this.cardType = cardType;
			this.card = card;
			this.parentId = parentId;
			this.releaseId = releaseId;
		}

		public short getCardType() {
			return cardType;
		}

		public void setCardType(short cardType) {
			this.cardType = cardType;
		}

		public Object getCard() {
			return card;
		}

		public void setCard(Object card) {
			this.card = card;
		}

		public Integer getParentId() {
			return parentId;
		}

		public void setParentId(Integer parentId) {
			this.parentId = parentId;
		}

		public Integer getReleaseId() {
			return releaseId;
		}

		public void setReleaseId(Integer releaseId) {
			this.releaseId = releaseId;
		}
	}
}
