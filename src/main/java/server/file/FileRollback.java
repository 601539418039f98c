package server.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.orm.PersistentException;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWFileInfo;
import com.vp.vpserver.server.model.TWFileRevision;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import app.repository.ProjectHandle;

/**
 * The files of a project trunk or branch as they stood at one revision of it, rebuilt from the
 * file revisions recorded up to that revision: a file is in that state when it had a revision by
 * then, with the content of its last one, and deleted when that last one deleted it (action "D").
 */
public class FileRollback {

	private final TWProject project;
	private final TWBranch branch;
	private int revision = Integer.MAX_VALUE;

	private FileRollback(TWProject project, TWBranch branch) {
		this.project = project;
		this.branch = branch;
	}

	/**
	 * @param project the project
	 * @param handle  the trunk or branch of the project whose files are read
	 */
	public static FileRollback create(TWProject project, ProjectHandle handle) {
		return new FileRollback(project, handle.getBranch());
	}

	/** The project revision to roll back to; the latest until set. */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * @param includeDeleted whether files deleted by then are included
	 * @return the files in the order they were first recorded; empty when there are none
	 */
	public FileRecord[] getFileInfos(boolean includeDeleted) throws PersistentException {
		String hql = "from " + TWFileRevision.class.getName() + " r where "
				+ (branch != null ? "r.tWFileInfo.tWBranch = :owner" : "r.tWFileInfo.tWProject = :owner and r.tWFileInfo.tWBranch is null")
				+ " and r.tWProjectRevision.Revision <= :revision order by r.tWProjectRevision.Revision, r.Revision, r.Id";
		Query query = VPServerDesignPersistentManager.instance().getSession().createQuery(hql);
		query.setParameter("owner", branch != null ? (Object) branch : project);
		query.setParameter("revision", revision);
		@SuppressWarnings("unchecked")
		List<TWFileRevision> revisions = query.list();

		// the last revision of each file up to the project revision
		Map<Integer, TWFileRevision> last = new LinkedHashMap<Integer, TWFileRevision>();
		for (TWFileRevision r : revisions) {
			last.put(r.gettWFileInfo().getId(), r);
		}
		Map<Integer, FileRecord> records = new LinkedHashMap<Integer, FileRecord>();
		for (TWFileRevision r : last.values()) {
			TWFileInfo info = r.gettWFileInfo();
			records.put(info.getId(), new FileRecord(info.getTwId(), info.getCurrentName(), info.getDirectory(),
					"D".equals(r.getAction()), r.getChecksum(), r.getSize(), info.getPathInServer(), r.getRevision()));
		}
		List<FileRecord> result = new ArrayList<FileRecord>();
		for (TWFileRevision r : last.values()) {
			TWFileInfo info = r.gettWFileInfo();
			FileRecord record = records.get(info.getId());
			if (info.getCurrentParent() != null) {
				record.parent = records.get(info.getCurrentParent().getId());
			}
			if (includeDeleted || !record.isDeleted()) {
				result.add(record);
			}
		}
		return result.toArray(new FileRecord[result.size()]);
	}
}
