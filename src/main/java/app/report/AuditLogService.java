package app.report;

import com.vp.vpserver.client.model.task.ReportTaskDTO;
import com.vp.vpserver.server.model.TmStory;
import com.vp.vpserver.server.model.TmTask;
import com.vp.vpserver.server.model.TmTaskStage;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;

import app.project.InstanceConfig;

/**
 * The task log (TmStory entries) of the current organization: writing an entry and reading a
 * task into a report row.
 */
public final class AuditLogService {

	private AuditLogService() {
	}

	/**
	 * Saves a log entry of the given type, logged by the user at the time, for the task (null for
	 * an entry about the user alone, such as the end of a working session). The caller's
	 * transaction commits it.
	 */
	public static void record(TmTask task, short type, Integer logBy, long logAt) throws PersistentException {
		TmStory story = new TmStory();
		story.setTask(task);
		story.setType(type);
		story.setLogBy(logBy.intValue());
		story.setLogAt(logAt);
		story.setOrgId(InstanceConfig.getCurrentOrganizationId());
		VPServerDesignPersistentManager.instance().saveObject(story);
	}

	/**
	 * Copies the task's id, milestone, status and modification time, and its active stage's
	 * subject and due date, into the report row.
	 */
	public static void copyToDTO(TmTask task, ReportTaskDTO dto) {
		dto.setTaskId(task.getTaskId());
		if (task.getMilestone() != null) {
			dto.setMilestoneId(task.getMilestone().getMilestoneId());
		}
		dto.setStatus(task.getStatus());
		dto.setModifiedAt(task.getModifiedAt());
		TmTaskStage stage = task.getActiveStage();
		if (stage != null) {
			dto.setSubject(stage.getSubject());
			dto.setDueDate(stage.getDueDate());
		}
	}
}
