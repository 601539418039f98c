package app.session;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import org.orm.PersistentException;

import app.notify.BackgroundServices;
import app.project.InstanceConfig;
import app.report.ProjectTaskScheduler;
import lib.units.SizeUnits;

/**
 * Takes a user's direct membership of a project away, the counterpart of adding one.
 */
public class ProjectAccess {

	private ProjectAccess() {
	}

	/**
	 * Deletes the user's link to the project and the user's links to the project's branches; the
	 * project's features that track members (tasks, shared diagrams, UeXceler, scrum) are told,
	 * the link's storage is given back on cloud and embedded servers, and the user is marked
	 * changed.
	 */
	public static void removeAccess(VPUser_TWProject membership) throws PersistentException {
		VPUser user = membership.getvPUser();
		TWProject project = membership.gettWProject();
		if (user != null && project != null) {
			VPUser_TWProjectCriteria criteria = new VPUser_TWProjectCriteria();
			criteria.vPUserId.eq(user.getId());
			criteria.createTWBranchCriteria().tWProjectId.eq(project.getId());
			for (VPUser_TWProject branchMembership : criteria.listVPUser_TWProject()) {
				if (branchMembership != membership) {
					VPUser_TWProjectDAO.deleteAndDissociate(branchMembership);
				}
			}
			int userInfoId = user.getInfo().getUserInfoId();
			if (project.getTasifier()) {
				new ProjectTaskScheduler(userInfoId, null).schedule(new Integer[] { Integer.valueOf(project.getProjectId()) });
			}
			if (project.getPublisher()) {
				BackgroundServices.getInstance().notifyUser(userInfoId);
			}
			if (project.getUeXceler()) {
				ProjectResource.memberProjectChanged(userInfoId, false, project.getTwId());
			}
			if (project.getScrum()) {
				ScClientController.instance().projectMemberChanged(project.getProjectId());
			}
			if (InstanceConfig.isCloudOrEmbedded()) {
				InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(project,
						-SizeUnits.toKilobytes(512L), 'p', true);
			}
			user.getInfo().setModifiedAt(System.currentTimeMillis());
			VPUserInfoDAO.save(user.getInfo());
		}
		VPUser_TWProjectDAO.deleteAndDissociate(membership);
	}
}
