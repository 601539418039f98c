package com.vp.vpserver.shared.scrum;

/**
 * The tag changes of a project saved at once: the tags to create, the tags to update (by id) and
 * the ids of the tags to delete. Any of them may be null.
 */
public class ScSaveTagsDTO {

	private ScTagDTO[] newTags;
	private ScTagDTO[] updateTags;
	private int[] deleteTags;

	public ScTagDTO[] getNewTags() {
		return newTags;
	}

	public void setNewTags(ScTagDTO[] newTags) {
		this.newTags = newTags;
	}

	public ScTagDTO[] getUpdateTags() {
		return updateTags;
	}

	public void setUpdateTags(ScTagDTO[] updateTags) {
		this.updateTags = updateTags;
	}

	public int[] getDeleteTags() {
		return deleteTags;
	}

	public void setDeleteTags(int[] deleteTags) {
		this.deleteTags = deleteTags;
	}
}
