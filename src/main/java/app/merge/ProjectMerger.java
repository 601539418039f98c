package app.merge;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import org.orm.PersistentException;

import app.report.ProjectSyncer;
import core.log.Log2;

/**
 * Prepares a project for a merge of an uploaded project into it: the merge reads the project's
 * revisions from the database, so every revision file of the project (for example one copied in
 * from another server) first gets its revision record.
 */
public class ProjectMerger {

	private ProjectMerger() {
	}

	/**
	 * @param orgId the organization of the project, the current one
	 * @param projectId the TW id of the project
	 */
	public static void prepare(int orgId, String projectId) {
		try {
			TWProject project = TWProjectDAO.loadByTwId(projectId);
			if (project == null) {
				Log2.warn("Merge preparation skipped, no project " + projectId);
				return;
			}
			ProjectSyncer.sync(project.getId(), orgId, System.currentTimeMillis());
		} catch (PersistentException e) {
			Log2.error(e);
		}
	}
}
