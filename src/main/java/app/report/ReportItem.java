package app.report;

/**
 * One task, with its milestone and the stage it was reported on (null for none), as sorted into
 * the report categories.
 */
class ReportItem {
	final int taskId;
	final int milestoneId;
	final Integer stageId;

	ReportItem(int taskId, int milestoneId, Integer stageId) {
		this.taskId = taskId;
		this.milestoneId = milestoneId;
		this.stageId = stageId;
	}
}
