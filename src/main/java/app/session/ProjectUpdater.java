package app.session;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUserInfoDAO;

import org.orm.PersistentException;

/**
 * Updates a project when a user group stops being a member of it: a group that joins a project
 * joins its branches too, so its links to the project's branches go as well, and the group's
 * users are marked changed, so that their clients read their projects anew.
 */
class ProjectUpdater {

	private final TWProject project;

	ProjectUpdater(TWProject project) {
		this.project = project;
	}

	/**
	 * @param membership the group's link to the project, which the caller deletes afterwards
	 */
	void update(VPUserGroup_TWProject membership) throws PersistentException {
		if (project == null || membership.getvPUserGroup() == null) {
			return;
		}
		VPUserGroup_TWProjectCriteria criteria = new VPUserGroup_TWProjectCriteria();
		criteria.vPUserGroupId.eq(membership.getvPUserGroup().getId());
		criteria.createTWBranchCriteria().tWProjectId.eq(project.getId());
		for (VPUserGroup_TWProject branchMembership : criteria.listVPUserGroup_TWProject()) {
			if (branchMembership != membership) {
				VPUserGroup_TWProjectDAO.deleteAndDissociate(branchMembership);
			}
		}
		long now = System.currentTimeMillis();
		for (VPUser user : membership.getvPUserGroup().users.toArray()) {
			user.getInfo().setModifiedAt(now);
			VPUserInfoDAO.save(user.getInfo());
		}
	}
}
