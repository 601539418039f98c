package com.vp.vpserver.server.tasks.model;

/**
 * The tasks of a milestone as a task (Tasifier) client shows them: the milestone id, whether
 * closed tasks are shown, the sort order (0 list order, 1 assignee, 2 due date, 3 subject), the
 * number of tasks shown (null for all) and the tag the tasks are filtered by (null for none); and
 * whether the counts of the milestone's active and closed tasks changed since the client last
 * read them.
 */
public class ShowingMilestone {

	private int milestoneId;
	private boolean showClosed;
	private int sortBy;
	private Integer showRows;
	private Integer filterTag;
	private volatile boolean milestoneTasksActiveCountChanged;
	private volatile boolean milestoneTasksClosedCountChanged;

	public int getMilestoneId() {
		return milestoneId;
	}

	public boolean isShowClosed() {
		return showClosed;
	}

	public int getSortBy() {
		return sortBy;
	}

	public Integer getShowRows() {
		return showRows;
	}

	public Integer getFilterTag() {
		return filterTag;
	}

	public void setMilestoneTasksActiveCountChanged(boolean milestoneTasksActiveCountChanged) {
		this.milestoneTasksActiveCountChanged = milestoneTasksActiveCountChanged;
	}

	public void setMilestoneTasksClosedCountChanged(boolean milestoneTasksClosedCountChanged) {
		this.milestoneTasksClosedCountChanged = milestoneTasksClosedCountChanged;
	}
}
