package core.access;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;

import app.notify.BackgroundServices;

/**
 * What follows when a user group loses its access to a project.
 */
public class ProjectAccessHandler {

	private final TWProject project;

	public ProjectAccessHandler(TWProject project) {
		this.project = project;
	}

	/**
	 * The group's access to the project (or to one of its branches) is about to be removed: when
	 * the project or branch has shared diagrams, the group's users are told, as the diagrams shared
	 * to them may go.
	 */
	public void handleRemoval(VPUserGroup_TWProject access) {
		TWBranch branch = access.gettWBranch();
		boolean publisher = branch != null ? branch.getPublisher() : project != null && project.getPublisher();
		if (publisher && access.getvPUserGroup() != null) {
			for (VPUser user : access.getvPUserGroup().users.toArray()) {
				BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
			}
		}
	}
}
