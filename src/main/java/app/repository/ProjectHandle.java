package app.repository;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import core.log.Log2;
import lib.naming.NameValidator;

/**
 * A project as the teamwork commands work on it: either a project's trunk or one of its branches
 * (or tags). The id, name, folder and revisions are those of the branch for a branch, and those
 * of the project for the trunk.
 */
public class ProjectHandle {

	private final TWProject project;
	private final TWBranch branch;

	/** The trunk of the project. */
	ProjectHandle(TWProject project) {
		this.project = project;
		this.branch = null;
	}

	/** A branch or tag, of its project. */
	ProjectHandle(TWBranch branch) {
		this.project = branch.gettWProject();
		this.branch = branch;
	}

	/** The id of the branch, or of the project for the trunk. */
	public String getId() {
		return branch != null ? branch.getTwId() : project.getTwId();
	}

	/** The name of the branch, or of the project for the trunk. */
	public String getName() {
		return branch != null ? branch.getBranchName() : project.getName();
	}

	/** The project, also for a branch. */
	public TWProject getProject() {
		return project;
	}

	/** The project for the trunk; null for a branch. */
	public TWProject getDirectProject() {
		return branch == null ? project : null;
	}

	/** The branch; null for the trunk. */
	public TWBranch getBranch() {
		return branch;
	}

	/** Whether the branch, or the project for the trunk, is marked deleted. */
	public boolean isDeleted() {
		return branch != null ? branch.getDelete() : project.getDeleted();
	}

	/** The folder of the revisions, as stored: relative to the repository folder or absolute. */
	public String getProjectDir() {
		return branch != null ? branch.getProjectDir() : project.getProjectDir();
	}

	/** The folder of the revisions as a path, resolved against the repository folder. */
	public String resolvePath(String repositoryFolder) {
		return NameValidator.resolvePath(getProjectDir(), repositoryFolder, false);
	}

	/**
	 * The number of the last revision committed to the branch, or to the trunk; 0 when there is
	 * none, or when the database cannot be reached (which is logged).
	 */
	public int getLatestRevision() {
		try {
			TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
			if (branch != null) {
				criteria.tWBranchId.eq(branch.getId());
			} else {
				criteria.tWProjectId.eq(project.getId());
			}
			criteria.Revision.order(false);
			criteria.setMaxResults(1);
			criteria.setProjection(Projections.property("Revision"));
			Object revision = criteria.uniqueResult();
			return revision instanceof Number ? ((Number) revision).intValue() : 0;
		} catch (PersistentException e) {
			Log2.error(e);
			return 0;
		}
	}

	/** Whether the user of that id is a member of the branch, or of the trunk, himself. */
	public boolean isAssigned(String userTwId) throws PersistentException {
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.TwId.eq(userTwId);
		VPUser_TWProjectCriteria membership = criteria.createVPUser_TWProjectCriteria();
		if (branch != null) {
			membership.createTWBranchCriteria().TwId.eq(branch.getTwId());
		} else {
			membership.createTWProjectCriteria().TwId.eq(project.getTwId());
		}
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue() > 0;
	}

	/**
	 * Whether the user of that id is in a group, not deleted, that is a member of the branch, or
	 * of the trunk.
	 */
	public boolean isAssignedViaGroup(String userTwId) throws PersistentException {
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.TwId.eq(userTwId);
		VPUserGroupCriteria groups = criteria.createGroupsCriteria();
		groups.Deleted.eq(false);
		VPUserGroup_TWProjectCriteria membership = groups.createVPUserGroup_TWProjectCriteria();
		if (branch != null) {
			membership.createTWBranchCriteria().TwId.eq(branch.getTwId());
		} else {
			membership.createTWProjectCriteria().TwId.eq(project.getTwId());
		}
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue() > 0;
	}
}
