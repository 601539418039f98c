package com.vp.vpserver.server.tasks.model;

/**
 * The server side of a task (Tasifier) client's refresh state, kept by client id in
 * RefreshHashService: the client's user and project, what it shows (a milestone's tasks, a
 * project's tasks, a task), and the hashes (modification times) and reload flags it is told on
 * its next refresh. Refresh tasks and request threads change it, so every part is volatile.
 */
public class ServerRefreshHash {

	private final String clientId;
	private volatile int userInfoId;
	private volatile int projectId;

	private volatile ShowingMilestone showingMilestone;
	private volatile ShowingProject showingProject;
	private volatile ShowingTask showingTask;

	private volatile long milestonesHash;
	private volatile boolean milestonesReload;
	private volatile long milestoneHash;
	private volatile boolean milestoneReload;
	private volatile long milestoneTasksHash;
	private volatile boolean milestoneTasksReload;
	private volatile long projectTasksHash;
	private volatile boolean projectTasksReload;
	private volatile long taskHash;
	private volatile boolean taskReload;
	private volatile boolean taskMilestoneReload;
	private volatile boolean profileChanged;

	public ServerRefreshHash(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	/** The user info id of the client's user; 0 before the client tells it. */
	public int getUserInfoId() {
		return userInfoId;
	}

	/** The projectId of the project the client is in; 0 for none. */
	public int getProjectId() {
		return projectId;
	}

	/** The milestone whose tasks the client shows; null for none. */
	public ShowingMilestone getShowingMilestone() {
		return showingMilestone;
	}

	/**
	 * Sets the milestone whose tasks the client shows.
	 *
	 * @param showingMilestone null when the client shows none
	 * @param milestoneTasksReload whether the tasks of that milestone are to be reloaded
	 */
	public void setShowingMilestone(ShowingMilestone showingMilestone, boolean milestoneTasksReload) {
		this.showingMilestone = showingMilestone;
		this.milestoneTasksReload = milestoneTasksReload;
	}

	/** The task list of the project the client shows; null for none. */
	public ShowingProject getShowingProject() {
		return showingProject;
	}

	/** The task the client shows; null for none. */
	public ShowingTask getShowingTask() {
		return showingTask;
	}

	public void setShowingTask(ShowingTask showingTask) {
		this.showingTask = showingTask;
	}

	/** The latest change of the project's milestone list. */
	public void setMilestonesHash(long milestonesHash) {
		this.milestonesHash = milestonesHash;
	}

	public void setMilestonesReload(boolean milestonesReload) {
		this.milestonesReload = milestonesReload;
	}

	/** The latest change of the milestone shown; 0 resets it. */
	public void setMilestoneHash(long milestoneHash) {
		this.milestoneHash = milestoneHash;
	}

	public void setMilestoneReload(boolean milestoneReload) {
		this.milestoneReload = milestoneReload;
	}

	/** The latest change of the tasks of the milestone shown. */
	public void setMilestoneTasksHash(long milestoneTasksHash) {
		this.milestoneTasksHash = milestoneTasksHash;
	}

	public void setMilestoneTasksReload(boolean milestoneTasksReload) {
		this.milestoneTasksReload = milestoneTasksReload;
	}

	/** The latest change of the project's tasks as the client shows them. */
	public void setProjectTasksHash(long projectTasksHash) {
		this.projectTasksHash = projectTasksHash;
	}

	public void setProjectTasksReload(boolean projectTasksReload) {
		this.projectTasksReload = projectTasksReload;
	}

	/** The latest change of the task shown; 0 resets it. */
	public void setTaskHash(long taskHash) {
		this.taskHash = taskHash;
	}

	public void setTaskReload(boolean taskReload) {
		this.taskReload = taskReload;
	}

	/** Whether the milestone of the task shown is to be reloaded. */
	public void setTaskMilestoneReload(boolean taskMilestoneReload) {
		this.taskMilestoneReload = taskMilestoneReload;
	}

	/** Whether the profile of the client's user changed. */
	public void setProfileChanged(boolean profileChanged) {
		this.profileChanged = profileChanged;
	}
}
