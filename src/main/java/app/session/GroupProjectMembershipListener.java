/*
 * Applies changes to one project's group memberships through the MembershipListener callbacks,
 * which cast their arguments to group-project links or incoming project users and delegate to the
 * named methods. Removal goes ahead only for groups listed in the project's dissociationUsers, and
 * addition only for entries flagged as groups. After either change, each group member gets tasks
 * rescheduled when the tasifier flag is set, is notified when the publisher flag applies and is
 * reported to ProjectResource when ueXceler applies. Link rows are kept in the shared
 * ProjectMembership.
 */
package app.session;

import com.vp.vpserver.client.model.teamworkserver.TSProject;
import com.vp.vpserver.client.model.teamworkserver.TSProjectUser;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import java.util.ArrayList;
import java.util.List;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.report.ProjectTaskScheduler;
import app.notify.BackgroundServices;

class GroupProjectMembershipListener implements MembershipListener
{
	final ProjectSync owner;
	final TSProject project;
	final ProjectMembership membership;

	GroupProjectMembershipListener(ProjectSync owner, TSProject project, 
			ProjectMembership membership)
	{
		this.owner = owner;
		this.project = project;
		this.membership = membership;
	}

	/**
	 * Member ids are gathered once, before removeGroupProject runs, and every later loop uses that
	 * list. The link row is deleted only after all notifications have been sent.
	 */
	public void removeGroupMembership(VPUserGroup_TWProject vpgp) 
	throws PersistentException 
	{
		boolean found = false;
		if (project.dissociationUsers != null)
			for (TSProjectUser user : project.dissociationUsers)
				if (user.getGroup() && user.getUserId() == vpgp.getvPUserGroup().getId())
				{
					found = true;
					break;
				}
		if (!found) // project is not disassociated from the group
			return;
		// A link without a project gives 0, which leaves userIds empty, so every per-user loop
		// below does nothing.
		int projectId = vpgp.gettWProject() != null ? vpgp.gettWProject().getProjectId() : 0;
		List<Integer> userIds = new ArrayList<Integer>();
		if (projectId > 0)		
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				userIds.add(user.getInfo().getUserInfoId());
		membership.removeGroupProject(vpgp);
		if (vpgp.gettWProject() != null && vpgp.gettWProject().getTasifier())
			for (Integer userId : userIds)
				new ProjectTaskScheduler(userId, null)
				.schedule(new Integer[] { projectId });
		// A branch's publisher flag takes precedence; without a branch the project's flag is read,
		// so the project must be set.
		boolean hasPublisher;
		if (vpgp.gettWBranch() != null)
			hasPublisher = vpgp.gettWBranch().getPublisher();
		else hasPublisher = vpgp.gettWProject().getPublisher();
		if (hasPublisher)
			for (Integer userId : userIds) // disassociated user list
				BackgroundServices.getInstance().notifyUser(userId);
		// With a branch, ueXceler is read from the branch's own project rather than from the
		// link's project.
		boolean hasUeXceler;
		if (vpgp.gettWBranch() != null)
			hasUeXceler = vpgp.gettWBranch().gettWProject().getUeXceler();
		else hasUeXceler = vpgp.gettWProject().getUeXceler();
		if (hasUeXceler)
			for (Integer userId : userIds)
				ProjectResource.memberProjectChanged(userId, 
						false, vpgp.gettWProject() != null ? vpgp.gettWProject().getTwId() : null);
		VPUserGroup_TWProjectDAO.deleteAndDissociate(vpgp);		
	}

	/**
	 * Entries not flagged as groups are ignored here. The new link gets the group loaded by the
	 * incoming id and the incoming commit, then joins the membership's group list before
	 * groupJoined records it.
	 */
	public void addGroupMembership(TSProjectUser projectUser) throws PersistentException 
	{
		if (!projectUser.getGroup()) // user membership
			return;
		VPUserGroup_TWProject vpgp = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
		vpgp.setvPUserGroup(VPUserGroupDAO.loadVPUserGroupByORMID(projectUser.getUserId()));
		setGroupMembershipCommit(vpgp, projectUser);
		membership.getGroupProjects().add(vpgp);
		membership.groupJoined(projectUser.getUserId(), projectUser.getCommit());
		// A missing project gives 0 and skips scheduling. The notification loops below read the
		// group's current members directly.
		int projectId = vpgp.gettWProject() != null ? vpgp.gettWProject().getProjectId() : 0;
		if (projectId > 0 && vpgp.gettWProject().getTasifier())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null)
				.schedule(new Integer[] { projectId });
		boolean hasPublisher;
		if (vpgp.gettWBranch() != null)
			hasPublisher = vpgp.gettWBranch().getPublisher();
		else hasPublisher = vpgp.gettWProject().getPublisher();
		if (hasPublisher)
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				BackgroundServices.getInstance()
				.notifyUser(user.getInfo().getUserInfoId());
		boolean hasUeXceler;
		if (vpgp.gettWBranch() != null)
			hasUeXceler = vpgp.gettWBranch().gettWProject().getUeXceler();
		else hasUeXceler = vpgp.gettWProject().getUeXceler();
		if (hasUeXceler)
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				ProjectResource.memberProjectChanged(user.getInfo().getUserInfoId(), 
						true, vpgp.gettWProject() != null ? vpgp.gettWProject().getTwId() : null);
	}

	/**
	 * update uses this to stamp the incoming commit on a link that already matches.
	 */
	public void setGroupMembershipCommit(VPUserGroup_TWProject vpgp, TSProjectUser projectUser)
	{
		vpgp.setUpdateProject(projectUser.getCommit());
	}

	/**
	 * Both the group flag and the id must match, so a plain user and a group that share an id
	 * number never match.
	 */
	public boolean matchesGroupMembership(VPUserGroup_TWProject vpgp, TSProjectUser projectUser)
	{
		return projectUser.getGroup() && vpgp.getvPUserGroup().getId() == projectUser.getUserId();
	}

	@Override
	public void update(Object target, Object source) 
	{
		setGroupMembershipCommit((VPUserGroup_TWProject) target, 
				(TSProjectUser) source);
	}

	@Override
	public boolean equals(Object target, Object source) 
	{
		return matchesGroupMembership((VPUserGroup_TWProject) target,
				(TSProjectUser) source);
	}

	@Override
	public void add(Object source) throws PersistentException 
	{
		addGroupMembership((TSProjectUser) source);
	}

	@Override
	public void remove(Object source) throws PersistentException 
	{
		removeGroupMembership((VPUserGroup_TWProject) source);
	}
}
