package app.session;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpSession;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.project.LoginSessionHelper;
import core.log.Log2;
import lib.naming.NameValidator;

/**
 * Frees the storage of a project's old trunk revisions: the files of every revision before a
 * given one (the model file name.v&lt;n&gt;.vpp and its .log, .dif and .mmh beside it, in the
 * yyyyMM folder of the check-in) are deleted, while the revision records stay as the project's
 * history. The latest revision is always kept. The project counts the purge.
 */
public class RevisionPurger {

	private static final String[] EXTENSIONS = { ".vpp", ".log", ".dif", ".mmh" };

	/**
	 * @param projectId the database id of the project
	 * @param purgeRevision the first revision whose files are kept
	 * @param session the session of the administrator who purges, for the log
	 * @return the number of files deleted
	 */
	public int purge(int projectId, int purgeRevision, HttpSession session) throws PersistentException {
		TWProject project = TWProjectDAO.loadTWProjectByORMID(projectId);
		if (project == null || project.getProjectDir() == null) {
			return 0;
		}
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWProjectId.eq(project.getId());
		criteria.Revision.order(true);
		TWProjectRevision[] revisions = criteria.listTWProjectRevision();
		if (revisions.length == 0) {
			return 0;
		}
		int keepFrom = Math.min(purgeRevision, revisions[revisions.length - 1].getRevision());
		File folder = new File(NameValidator.resolvePath(project.getProjectDir(),
				InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false));
		SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
		File[] months = folder.listFiles(File::isDirectory);
		int deleted = 0;
		for (TWProjectRevision revision : revisions) {
			if (revision.getRevision() >= keepFrom) {
				break;
			}
			String base = project.getName() + ".v" + revision.getVppRevision();
			String recordedMonth = revision.getCheckInTime() == null ? null : monthFormat.format(revision.getCheckInTime());
			for (int i = 0; months != null && i < months.length; i++) {
				// the month folder may differ from the recorded time (imported or moved revisions)
				if (recordedMonth != null && !recordedMonth.equals(months[i].getName())
						&& !new File(months[i], base + ".vpp").exists()) {
					continue;
				}
				for (String extension : EXTENSIONS) {
					File file = new File(months[i], base + extension);
					if (file.isFile() && file.delete()) {
						deleted++;
					}
				}
			}
		}
		PersistentTransaction transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			project.setPurgeRepositoryCount(project.getPurgeRepositoryCount() + 1);
			TWProjectDAO.save(project);
			transaction.commit();
		} catch (PersistentException e) {
			transaction.rollback();
			throw e;
		}
		if (InstanceConfig.isCloudOrEmbedded()) {
			InstanceConfig.getInstance().getEmbeddedServer().scheduleProjectDiskUsage(project, project.getVersion(), false);
		}
		Log2.info("Purged " + deleted + " files of the revisions before " + keepFrom + " of project " + project.getName()
				+ (session != null ? " for " + LoginSessionHelper.getUsername(session) : ""));
		return deleted;
	}
}
