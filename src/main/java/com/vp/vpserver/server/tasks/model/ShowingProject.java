package com.vp.vpserver.server.tasks.model;

/**
 * The task list of a project as a task (Tasifier) client shows it.
 */
public class ShowingProject {

	private Integer showRows;

	/**
	 * The number of tasks the list shows; null for all.
	 */
	public Integer getShowRows() {
		return showRows;
	}
}
