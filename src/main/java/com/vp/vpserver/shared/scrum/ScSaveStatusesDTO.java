package com.vp.vpserver.shared.scrum;

/**
 * The user story status changes of a project saved at once: the statuses to create, to update and
 * the status ids to delete, and the new order of the status ids, where -1 stands for the next new
 * status. Any of them may be null.
 */
public class ScSaveStatusesDTO {

	private ScUserStoryStatusDTO[] newStatuses;
	private ScUserStoryStatusDTO[] updateStatuses;
	private short[] deleteStatuses;
	private short[] order;

	public ScUserStoryStatusDTO[] getNewStatuses() {
		return newStatuses;
	}

	public void setNewStatuses(ScUserStoryStatusDTO[] newStatuses) {
		this.newStatuses = newStatuses;
	}

	public ScUserStoryStatusDTO[] getUpdateStatuses() {
		return updateStatuses;
	}

	public void setUpdateStatuses(ScUserStoryStatusDTO[] updateStatuses) {
		this.updateStatuses = updateStatuses;
	}

	public short[] getDeleteStatuses() {
		return deleteStatuses;
	}

	public void setDeleteStatuses(short[] deleteStatuses) {
		this.deleteStatuses = deleteStatuses;
	}

	public short[] getOrder() {
		return order;
	}

	public void setOrder(short[] order) {
		this.order = order;
	}
}
