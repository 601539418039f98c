/*
 * Reconciles a project's individual user memberships. Sources are TSProjectUser entries and
 * targets are VPUser_TWProject rows; entries flagged as groups are skipped on add and never match.
 * Removal goes ahead only for users listed as non-group in the project's dissociationUsers. Adding
 * creates a link, records the join in the shared ProjectMembership and drops that user's separate
 * publisher viewer. Both paths then reschedule, notify and report according to the incoming
 * TSProject's flags, not the stored project's.
 */
package app.session;

import com.vp.vpserver.client.model.teamworkserver.TSProject;
import com.vp.vpserver.client.model.teamworkserver.TSProjectUser;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerDAO;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.report.ProjectTaskScheduler;
import app.notify.BackgroundServices;

class UserProjectMembershipListener implements MembershipListener
{
	final ProjectSync owner;
	final TSProject project;
	final ProjectMembership membership;

	UserProjectMembershipListener(ProjectSync owner, TSProject project, 
			ProjectMembership membership)
	{
		this.owner = owner;
		this.project = project;
		this.membership = membership;
	}

	public void removeUserMembership(VPUser_TWProject vpp) throws PersistentException 
	{
		boolean found = false;
		if (project.dissociationUsers != null)
			for (TSProjectUser user : project.dissociationUsers)
				if (!user.getGroup() && user.getUserId() == vpp.getvPUser().getId())
				{
					found = true;
					break;
				}
		if (!found) // project is not removed from the user
			return;
		// The user-info id, not the user id, is captured before the link is removed and deleted,
		// and is reused by every later call.
		int userId = vpp.getvPUser().getInfo().getUserInfoId();
		int projectId = vpp.gettWProject() != null ? vpp.gettWProject().getProjectId() : 0;
		membership.removeUserProject(vpp);
		// A link without a project gives 0, which skips scheduling even on a tasifier project.
		if (project.getTasifier() && projectId > 0)
			new ProjectTaskScheduler(userId, null)
			.schedule(new Integer[] { projectId });
		if (project.getPublisher())
			BackgroundServices.getInstance().notifyUser(userId);
		if (project.getUeXceler())
			ProjectResource.memberProjectChanged(userId, 
					false, vpp.gettWProject() != null ? vpp.gettWProject().getTwId() : null);
		// The link row is deleted only after all notifications have been sent.
		VPUser_TWProjectDAO.deleteAndDissociate(vpp);		
	}

	public void addUserMembership(TSProjectUser projectUser) throws PersistentException 
	{
		if (projectUser.getGroup()) // group membership
			return;
		VPUser_TWProject vpp = VPUser_TWProjectDAO.createVPUser_TWProject();
		vpp.setvPUser(VPUserDAO.loadVPUserByORMID(projectUser.getUserId()));
		setMembershipCommit(vpp, projectUser);
		membership.getUserProjects().add(vpp);
		membership.userJoined(projectUser.getUserId(), projectUser.getCommit());
		// a member no longer needs a separate publisher viewer entry
		for (TWPublisherViewer viewer : membership.getPublishers().toArray())
			if (viewer.getUser() == vpp.getvPUser())
				TWPublisherViewerDAO.deleteAndDissociate(viewer);
		// A link without a project gives 0, so scheduling is skipped; notification and reporting
		// still follow the incoming project's flags.
		int projectId = vpp.gettWProject() != null ? vpp.gettWProject().getProjectId() : 0;
		if (project.getTasifier() && projectId > 0)
			new ProjectTaskScheduler(vpp.getvPUser().getInfo().getUserInfoId(), null)
			.schedule(new Integer[] { projectId });
		if (project.getPublisher())
			BackgroundServices.getInstance().notifyUser(vpp.getvPUser().getInfo().getUserInfoId());
		if (project.getUeXceler())
			ProjectResource.memberProjectChanged(vpp.getvPUser().getInfo().getUserInfoId(), 
					true, vpp.gettWProject() != null ? vpp.gettWProject().getTwId() : null);
	}

	public void setMembershipCommit(VPUser_TWProject vpp, TSProjectUser projectUser)
	{
		vpp.setUpdateProject(projectUser.getCommit());
	}

	/**
	 * The group flag check keeps a group that has the same id number as a user from matching this
	 * user's link.
	 */
	public boolean matchesUserMembership(VPUser_TWProject vpp, TSProjectUser projectUser)
	{
		return !projectUser.getGroup() && 
				vpp.getvPUser().getId() == projectUser.getUserId();
	}

	@Override
	public void update(Object target, Object source) 
	{
		setMembershipCommit((VPUser_TWProject) target, 
				(TSProjectUser) source);
	}

	@Override
	public boolean equals(Object target, Object source) 
	{
		return matchesUserMembership((VPUser_TWProject) target, 
				(TSProjectUser) source);
	}

	@Override
	public void add(Object source) throws PersistentException 
	{
		addUserMembership((TSProjectUser) source);
	}

	@Override
	public void remove(Object target) throws PersistentException 
	{
		removeUserMembership((VPUser_TWProject) target);
	}
}
