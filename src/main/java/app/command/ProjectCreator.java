package app.command;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import core.log.Log2;
import lib.io.FileCopier;
import lib.naming.NameValidator;

/**
 * Creates a branch or tag of a project from one of its project files: the file becomes revision 1
 * of the branch (&lt;branch name&gt;.v1.vpp with its check-in log, in the yyyyMM folder of the
 * creation under the branch's folder), and the branch record is stored with the members of the
 * project (or branch) it was copied from.
 */
public class ProjectCreator {

	/**
	 * @param dbProject the project the branch belongs to
	 * @param source the project or branch the branch is copied from
	 * @param dir the absolute path of the branch's new folder
	 * @param username the user who creates the branch, the author of its first revision
	 * @param projectFile the project file the branch starts with
	 * @param projectUid the TW id the branch gets
	 * @param type 1 for a tag, any other value for a branch
	 * @param fromRev the revision of the source the branch is copied from
	 * @param projectDir the folder of the source, as stored
	 * @param license the session that creates the branch
	 * @return whether the branch was created; on failure what was written is removed again
	 */
	public boolean createProject(TWProject dbProject, ProjectHandle source, String dir, String username, File projectFile,
			String projectUid, String branchName, int type, int fromRev, String projectDir, LicenseHolder license) {
		long now = System.currentTimeMillis();
		File month = new File(dir, new SimpleDateFormat("yyyyMM").format(new Date(now)));
		File modelFile = new File(month, branchName + ".v1.vpp");
		File logFile = new File(month, branchName + ".v1.log");
		try {
			month.mkdirs();
			if (!FileCopier.copyFile(projectFile, modelFile)) {
				return false;
			}
			Files.write(logFile.toPath(), ProjectLog.buildCheckinHeader(username, now).getBytes(StandardCharsets.UTF_8));
			storeBranch(dbProject, source, dir, projectUid, branchName, type, fromRev, projectDir, now);
			Log2.info((type == 1 ? "Tag" : "Branch") + " " + branchName + " of " + dbProject.getName() + " created by "
					+ (license != null ? license.getUserName() : username));
			return true;
		} catch (IOException | PersistentException | RuntimeException e) {
			Log2.error(e);
			modelFile.delete();
			logFile.delete();
			month.delete();
			return false;
		}
	}

	private void storeBranch(TWProject dbProject, ProjectHandle source, String dir, String projectUid, String branchName,
			int type, int fromRev, String projectDir, long now) throws PersistentException {
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		PersistentTransaction transaction = session.getHibernateSession().getTransaction().isActive() ? null : session.beginTransaction();
		try {
			TWBranch branch = TWBranchDAO.createTWBranch();
			branch.setTwId(projectUid);
			branch.setBranchName(branchName);
			branch.setBranchType(type);
			branch.setCopyFromPath(projectDir);
			branch.setCopyFromRevision(fromRev);
			branch.setDateTime(new Date(now));
			branch.setDelete(false);
			branch.setPurgeRepositoryCount(0);
			branch.setVersion(1);
			branch.setProjectDir(NameValidator.toRelativePath(dir, InstanceConfig.getCurrentOrganization().getRepositoryFolder(), true));
			branch.setOrgId(dbProject.getOrgId());
			dbProject.tWBranch.add(branch);
			copyMembers(source, branch);
			TWBranchDAO.save(branch);
			if (transaction != null) {
				transaction.commit();
			}
		} catch (PersistentException | RuntimeException e) {
			if (transaction != null) {
				transaction.rollback();
			}
			throw e;
		}
	}

	/** The branch gets the members of its source, with the same right to commit. */
	private static void copyMembers(ProjectHandle source, TWBranch branch) {
		TWBranch sourceBranch = source.getBranch();
		VPUser_TWProject[] users = sourceBranch != null ? sourceBranch.vPUser_TWProjects.toArray()
				: source.getProject().vPUser_TWProject.toArray();
		for (VPUser_TWProject user : users) {
			VPUser_TWProject membership = VPUser_TWProjectDAO.createVPUser_TWProject();
			membership.setvPUser(user.getvPUser());
			membership.setUpdateProject(user.getUpdateProject());
			branch.vPUser_TWProjects.add(membership);
		}
		VPUserGroup_TWProject[] groups = sourceBranch != null ? sourceBranch.vPUserGroup_TWProjects.toArray()
				: source.getProject().vPUserGroup_TWProject.toArray();
		for (VPUserGroup_TWProject group : groups) {
			VPUserGroup_TWProject membership = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
			membership.setvPUserGroup(group.getvPUserGroup());
			membership.setUpdateProject(group.getUpdateProject());
			branch.vPUserGroup_TWProjects.add(membership);
		}
	}
}
