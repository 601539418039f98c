package app.repository;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import org.orm.PersistentException;

/**
 * Finds the projects, branches and users of the current organization by id.
 */
public class ProjectService {

	private ProjectService() {
	}

	/**
	 * The project of that id, or the branch of that id.
	 *
	 * @param includeDeleted whether a project or branch marked deleted is found too
	 * @return null when there is none
	 */
	public static ProjectHandle findProject(String twId, boolean includeDeleted) throws PersistentException {
		if (twId == null) {
			return null;
		}
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.TwId.eq(twId);
		if (!includeDeleted) {
			criteria.Deleted.eq(false);
		}
		TWProject project = criteria.uniqueTWProject();
		if (project != null) {
			return new ProjectHandle(project);
		}
		TWBranch branch = findBranch(twId, includeDeleted);
		return branch == null ? null : new ProjectHandle(branch);
	}

	/** The trunk of a project already loaded. */
	public static ProjectHandle handleFor(TWProject project) {
		return new ProjectHandle(project);
	}

	/**
	 * The branch or tag of that id.
	 *
	 * @param includeDeleted whether a branch marked deleted is found too
	 * @return null when there is none
	 */
	public static TWBranch findBranch(String twId, boolean includeDeleted) throws PersistentException {
		if (twId == null) {
			return null;
		}
		TWBranchCriteria criteria = new TWBranchCriteria();
		criteria.TwId.eq(twId);
		if (!includeDeleted) {
			criteria.Delete.eq(false);
		}
		return criteria.uniqueTWBranch();
	}

	/** The user of that id (the user's TwId); null for a null id or when there is none. */
	public static VPUser findUser(String userTwId) throws PersistentException {
		if (userTwId == null) {
			return null;
		}
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.TwId.eq(userTwId);
		return criteria.uniqueVPUser();
	}
}
